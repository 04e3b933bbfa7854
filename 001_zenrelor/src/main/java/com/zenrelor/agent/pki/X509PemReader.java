/*
 * Turns PEM text, or its UTF-8 bytes, into X.509 certificates. The pattern finds each certificate
 * block, the MIME base64 decoder turns the block body into DER, and an X.509 CertificateFactory
 * parses that.
 */
package com.zenrelor.agent.pki;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the X.509 certificates of a PEM text. Only CERTIFICATE blocks are read, in the order they
 * appear; keys, comments and any text between the blocks are skipped.
 */
public final class X509PemReader {
    /**
     * The body's character class has no '-' or ':'. So one match never runs into the next block,
     * and a block with header lines does not match and is skipped without error. The BEGIN and END
     * prefixes are matched independently of each other.
     */
    private static final Pattern CERTIFICATE_BLOCK = Pattern.compile(
            "-----BEGIN (?:X509 |TRUSTED )?CERTIFICATE-----([A-Za-z0-9+/=\\s]*)-----END (?:X509 |TRUSTED )?CERTIFICATE-----");

    private X509PemReader() {
    }

    /**
     * Text without any certificate block gives an empty array.
     */
    public static X509Certificate[] loadCerts(String pem) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<X509Certificate> certs = new ArrayList<>();
        Matcher matcher = CERTIFICATE_BLOCK.matcher(pem);
        while (matcher.find()) {
            byte[] der;
            try {
                // The MIME decoder ignores the line breaks inside the body. Malformed base64 is
                // rethrown as CertificateException, the same type generateCertificate throws for
                // bad DER.
                der = Base64.getMimeDecoder().decode(matcher.group(1));
            } catch (IllegalArgumentException e) {
                throw new CertificateException("Invalid base64 in PEM certificate block", e);
            }
            // Bytes that are not a valid certificate make generateCertificate throw; this ends the
            // read, and the certificates already parsed are not returned.
            certs.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
        }
        return certs.toArray(new X509Certificate[0]);
    }

    /**
     * The bytes are read as UTF-8 text.
     */
    public static X509Certificate[] loadCerts(byte[] pem) throws CertificateException {
        return loadCerts(new String(pem, StandardCharsets.UTF_8));
    }
}
