/*
 * Reads the header and claims of a compact JWS by giving the JJWT parser a signing-key resolver
 * that stores them on the accessor as it is called. parse builds the accessor, runs the parser
 * with that resolver, and returns the accessor whose fields were filled in. The raw token is kept
 * so the signature segment and the encoded form can be returned as given.
 */
package com.zenrelor.agent.jwt;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SigningKeyResolver;
import io.jsonwebtoken.security.SignatureException;

import java.security.Key;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Extracts JWS components from a compact-serialized JWS
 *
 * @see Jws
 */
public class JwsAccessor implements Jws<Claims> {

    private JwsHeader<?> header;
    private Claims body;
    private final String jws;

    @Override
    public JwsHeader<?> getHeader() {
        return header;
    }

    @Override
    public Claims getBody() {
        return body;
    }

    public String getSignature() {
        // Returns everything after the last dot, so "h.p.s" yields "s". A string with no dot is
        // returned whole, because lastIndexOf gives -1.
        return jws.substring(jws.lastIndexOf('.') + 1);
    }

    public String getEncoded() {
        return jws;
    }

    private boolean empty() {
        return body == null || body.isEmpty() || header == null;
    }

    private JwsAccessor(final String jws) {
        this.jws = jws;
    }

    private final class JwsAssigner implements SigningKeyResolver {

        @Override
        public Key resolveSigningKey(final JwsHeader header, final Claims claims) {
            JwsAccessor.this.header = header;
            JwsAccessor.this.body = claims == null ? JwsAccessorClaimsEmpty.INSTANCE : claims;
            return null; // we don't verify the JWS signature
        }

        @Override
        public Key resolveSigningKey(final JwsHeader header, final String plaintext) {
            throw new NotImplementedException(); // we only use the Claims-specialized resolver
        }
    }

    public static JwsAccessor parse(final String token) {
        final JwsAccessor accessor = new JwsAccessor(token);
        RuntimeException cause = null;
        try {
            Jwts.parserBuilder().setSigningKeyResolver(accessor.new JwsAssigner()).build().parseClaimsJws(token);
        } catch (final SignatureException | IllegalArgumentException e) {
            cause = e;
        }

        // A signature or argument error is swallowed once the resolver has stored a header and
        // non-empty claims. It is rethrown only when nothing usable was captured.
        if (accessor.empty() && cause != null) {
            throw cause;
        }
        return accessor;
    }
}
