package com.zenrelor.agent.jwt;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.Key;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches a signed token and regenerates it on demand once it is about to expire.
 */
public class JwtHolderImpl implements JwtHolder {
    private static final Logger LOG = LoggerFactory.getLogger(JwtHolderImpl.class);

    /**
     * This is a constant list of claims which we want to attach to each token.
     */
    private final Claims claims;
    private final Key signingKey;
    private final SignatureAlgorithm algorithm;
    private final Duration tokenTtl;
    private final Duration leeway;
    private final Clock clock;

    /**
     * Local cached token
     */
    private volatile Instant expireAt;
    private volatile String token;

    /**
     * @param claims        token claims
     * @param signingKey    signing key
     * @param tokenTtl      time-to-live of a token
     * @param leeway        token expiration leeway
     * @param algorithm     signing algorithm
     * @param clock         time service
     */
    JwtHolderImpl(Claims claims, Key signingKey, Duration tokenTtl, Duration leeway, SignatureAlgorithm algorithm, Clock clock) {
        this.claims = claims;
        this.signingKey = signingKey;
        this.algorithm = algorithm;
        this.tokenTtl = tokenTtl;
        this.leeway = leeway;
        this.clock = clock;
    }

    /**
     * Regenerates the token when there is none yet or the cached one is past its refresh deadline
     *
     * @return the cached token
     */
    @Override
    public String token() {
        final Instant now = clock.instant();
        final Instant deadline = this.expireAt;
        // expireAt is read once, so the comparison below can tell whether another thread refreshed
        // the token meanwhile.
        if (deadline == null || now.isAfter(deadline)) {
            synchronized (this) {
                // Only the first thread past the deadline regenerates. Later threads find expireAt
                // changed and return the new token.
                if (deadline == this.expireAt) {
                    // The token is written before expireAt. A reader that sees the new deadline
                    // therefore also sees the new token.
                    token = generateToken();
                    // The refresh comes early by the leeway: ttl 60 min and leeway 5 min
                    // regenerate after 55 min. A returned token then always has at least 5 minutes
                    // left.
                    expireAt = now.plus(tokenTtl).minus(leeway);
                }
            }
        }
        return token;
    }

    /**
     * @return Generate agent's token
     */
    private String generateToken() {
        final Date expiration = Date.from(clock.instant().plus(tokenTtl));
        if (LOG.isTraceEnabled()) {
            LOG.trace("New token created with claims {} will expire at {}", claims, expiration);
        }
        return Jwts.builder()
                .setClaims(Jwts.claims(claims).setExpiration(expiration))
                .signWith(signingKey, algorithm)
                .compact();
    }
}
