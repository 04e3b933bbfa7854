/*
 * Declares a source of JWT strings and a fluent builder that gathers the subject, extra claims,
 * signing key, algorithm, token lifetime, expiry leeway and clock, then creates the JwtHolderImpl
 * that produces the tokens. Each with-method changes the builder and returns it, so calls chain in
 * any order. build only checks that every setting is present.
 */
package com.zenrelor.agent.jwt;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.Key;
import java.time.Clock;
import java.time.Duration;

import org.springframework.util.Assert;

public interface JwtHolder {
    String token();

    static Builder builder() {
        return new Builder();
    }

    class Builder {
        private final Claims claims = Jwts.claims();
        private Key signingKey;
        private Duration tokenTtl;
        private Duration leeway;
        private SignatureAlgorithm algorithm;
        /**
         * Defaults to the system UTC clock. withClock replaces it, and passing null there makes
         * build fail.
         */
        private Clock clock = Clock.systemUTC();

        Builder() { }

        public Builder withSubject(String subject) {
            claims.setSubject(subject);
            return this;
        }

        public Builder withClaim(String key, Object value) {
            claims.put(key, value);
            return this;
        }

        public Builder withSigningKey(Key signingKey) {
            this.signingKey = signingKey;
            return this;
        }

        public Builder withTokenTtl(Duration tokenTtl) {
            this.tokenTtl = tokenTtl;
            return this;
        }

        public Builder withTokenExpirationLeeway(Duration leeway) {
            this.leeway = leeway;
            return this;
        }

        public Builder withClock(Clock clock) {
            this.clock = clock;
            return this;
        }

        public Builder withAlgorithm(SignatureAlgorithm algorithm) {
            this.algorithm = algorithm;
            return this;
        }

        public JwtHolder build() {
            Assert.notNull(claims.getSubject(), "subject must not be null");
            Assert.notNull(signingKey, "signing key must not be null");
            Assert.notNull(tokenTtl, "token ttl must not be null");
            Assert.notNull(leeway, "expiration leeway must not be null");
            Assert.notNull(algorithm, "algorithm must not be null");
            Assert.notNull(clock, "clock must not be null");
            // Spring Assert throws IllegalArgumentException with the given message on the first
            // missing value. The claims are copied into a fresh Claims object, so the holder does
            // not share the builder's map.
            return new JwtHolderImpl(Jwts.claims(claims), signingKey, tokenTtl, leeway, algorithm, clock);
        }
    }
}
