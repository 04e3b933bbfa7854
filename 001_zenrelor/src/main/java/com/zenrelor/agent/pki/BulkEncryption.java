/*
 * Decrypts hybrid-encrypted payloads made of three parts: an RSA-OAEP-wrapped AES key, an IV and
 * an AES-CBC ciphertext, each Base64-encoded and joined by a delimiter. The RSA step recovers the
 * AES key, which then decrypts the message into UTF-8 text.
 */
package com.zenrelor.agent.pki;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BulkEncryption {
    private BulkEncryption() {
    }

    public static final String PRIVATE_KEY_CIPHER = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    public static final String SYMMETRIC_KEY_ALGORITHM = "AES";
    public static final String SYMMETRIC_KEY_CIPHER = "AES/CBC/PKCS5Padding";

    public static String decrypt(PrivateKey pk, String payload) {
        return decrypt(pk, payload, ".");
    }

    public static String decrypt(PrivateKey pk, String payload, String delimiter) {
        // Pattern.quote makes the delimiter literal, since a bare '.' regex would match every
        // character. The limit of 3 keeps any later delimiters inside the third part, so 'a.b.c.d'
        // yields 'a', 'b' and 'c.d'.
        String[] parts = payload.split(Pattern.quote(delimiter), 3);
        if (parts.length < 3) {
            String msg = String.format(
                    "Expected 3 parts in the encrypted payload, delimited by '%s', but got %d", delimiter, parts.length
            );
            throw new IllegalArgumentException(msg);
        }
        // Blank parts are rejected here so that an empty key, IV or message never reaches the
        // ciphers.
        if (parts[0].isBlank() || parts[1].isBlank() || parts[2].isBlank()) {
            throw new IllegalArgumentException("Payload parts must not be blank");
        }
        return decrypt(pk, parts[0], parts[1], parts[2]);
    }

    /**
     * Every failure, checked or runtime and including bad Base64, is rethrown wrapped in a
     * RuntimeException.
     */
    static String decrypt(PrivateKey pk, String key, String iv, String message) {
        try {
            return doDecrypt(pk, key, iv, message);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String doDecrypt(PrivateKey pk, String key, String iv, String message)
            throws GeneralSecurityException {
        Base64.Decoder d64 = Base64.getDecoder();

        // The AES key must be unwrapped with the private key before the symmetric cipher can be
        // initialised with it and the IV.
        byte[] aesKey = decryptWithPrivateKey(pk, d64.decode(key));
        byte[] aesIv = d64.decode(iv);
        byte[] msg = d64.decode(message);

        SecretKeySpec ks = new SecretKeySpec(aesKey, SYMMETRIC_KEY_ALGORITHM);
        IvParameterSpec ivs = new IvParameterSpec(aesIv);

        Cipher cipher = Cipher.getInstance(SYMMETRIC_KEY_CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, ks, ivs);
        byte[] bytes = cipher.doFinal(msg);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] decryptWithPrivateKey(PrivateKey pk, byte[] bs) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(PRIVATE_KEY_CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, pk);
        return cipher.doFinal(bs);
    }
}
