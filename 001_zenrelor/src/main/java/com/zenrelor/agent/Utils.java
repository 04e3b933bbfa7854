/*
 * Generates random hex keys: 32 bytes from a SHA1PRNG SecureRandom are hashed with SHA-256, and
 * the 32-byte digest is hex-encoded into a 64-character string. AsyncExecutor uses these strings
 * as task ids.
 */
package com.zenrelor.agent;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;

public final class Utils {
    public static String generateRandomKey() {
        try {
            SecureRandom prng = SecureRandom.getInstance("SHA1PRNG");

            byte[] randomBytes = new byte[32];
            prng.nextBytes(randomBytes);

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return Hex.encodeHexString(md.digest(randomBytes));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
