/*
 * Singleton Claims built on AbstractMap over an empty entry set, so the inherited map methods act
 * as an empty map: size 0, get returns null and containsKey returns false. AbstractMap.put throws
 * UnsupportedOperationException, so the map can never gain an entry.
 */
package com.zenrelor.agent.jwt;

import io.jsonwebtoken.Claims;

import java.util.AbstractMap;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Immutable claims with no entries, standing in for a JWS whose body has no claims. Every getter
 * returns null and every setter throws {@link UnsupportedOperationException}.
 */
final class JwsAccessorClaimsEmpty extends AbstractMap<String, Object> implements Claims {
    /**
     * One shared instance is enough since the class has no state; the private constructor keeps it
     * the only one.
     */
    static final JwsAccessorClaimsEmpty INSTANCE = new JwsAccessorClaimsEmpty();

    private JwsAccessorClaimsEmpty() {
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        // Set.of() is immutable, so clear() on the map throws UnsupportedOperationException.
        // remove of any key finds nothing and returns null.
        return Set.of();
    }

    @Override
    public String getIssuer() {
        return null;
    }

    @Override
    public Claims setIssuer(String iss) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSubject() {
        return null;
    }

    @Override
    public Claims setSubject(String sub) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAudience() {
        return null;
    }

    @Override
    public Claims setAudience(String aud) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Date getExpiration() {
        return null;
    }

    @Override
    public Claims setExpiration(Date exp) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Date getNotBefore() {
        return null;
    }

    @Override
    public Claims setNotBefore(Date nbf) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Date getIssuedAt() {
        return null;
    }

    @Override
    public Claims setIssuedAt(Date iat) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public Claims setId(String jti) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T get(String claimName, Class<T> requiredType) {
        // Returns null for every name without looking at requiredType, so no conversion error can
        // arise.
        return null;
    }
}
