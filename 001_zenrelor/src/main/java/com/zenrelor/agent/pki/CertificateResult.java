package com.zenrelor.agent.pki;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.StringWriter;
import java.security.cert.X509Certificate;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

/**
 * Holds the PEM certificate text that the gateway returns under the JSON field cert, and can build
 * the same shape from an X509 certificate.
 */
record CertificateResult(@JsonProperty("cert") String certificate) {
    public static CertificateResult from(X509Certificate certificate) throws IOException {
        String cert;
        try (var sw = new StringWriter()) {
            try (var pw = new JcaPEMWriter(sw)) {
                pw.writeObject(certificate);
                pw.flush();
            }
            // Read only after the PEM writer has been closed, so all of its output is in the
            // buffer.
            cert = sw.toString();
        }
        return new CertificateResult(cert);
    }
}
