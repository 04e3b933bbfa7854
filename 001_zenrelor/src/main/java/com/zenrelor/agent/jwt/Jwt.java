package com.zenrelor.agent.jwt;

import com.zenrelor.agent.net.AgentSSLContext;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

public class Jwt {

    /**
     * Generate a JWT signed with the agent client key
     * <p>
     * Usage: arguments of the form <code>name=value</code> are added as claims
     */
    public static void main(final String[] args) throws Exception {
        final AgentSSLContext ssl = new AgentSSLContext("conf/cert.key", "conf/cert.pem", null);
        final Claims claims = Jwts.claims();

        // the subject is the client certificate CN
        claims.setSubject(ssl.getClientCN());

        // a set of claim=value pairs
        for (final String arg : args) {
            // A limit of 2 keeps later '=' signs in the value: "a=b=c" gives claim "a" with value
            // "b=c". Arguments without '=' are skipped.
            final String[] s = arg.split("=", 2);
            if (s.length >= 2) {
                // Values are stored as strings. A "sub" argument replaces the subject set above.
                claims.put(s[0], s[1]);
            }
        }

        final String jwt = Jwts.builder()
                .setClaims(claims)
                .signWith(ssl.getClientKey(), SignatureAlgorithm.RS256)
                .compact();
        System.out.println(jwt);
    }
}
