/*
 * Builds the activation call sent to the gateway. The builder writes a PEM certificate signing
 * request for the key pair, taking the subject from the JWS body, and pairs it with the encoded
 * JWS as the activation code. The resulting ActivationRequestEntity is the payload posted to the
 * endpoint path returned by getEndpoint.
 */
package com.zenrelor.agent.pki;

import com.zenrelor.agent.ApplicationRuntimeException;
import com.zenrelor.agent.jwt.JwsAccessor;

import java.io.StringWriter;
import java.security.KeyPair;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.springframework.util.Assert;

class ActivationRequest extends CertificateRequest {

    @Override
    public final String getEndpoint() {
        return "/on_prem_api/activate";
    }

    /**
     * code carries the encoded JWS, not a separately entered value.
     */
    public record ActivationRequestEntity(String csr, String code) {
    }

    private final ActivationRequestEntity entity;

    @Override
    public final Record getPayload() {
        return entity;
    }

    public ActivationRequest(KeyPair keys, String csr, String code) {
        super(keys);
        entity = new ActivationRequestEntity(csr, code);
    }

    public static class ActivationRequestBuilder extends CertificateRequest.CertificateRequestBuilder<ActivationRequestBuilder> {

        private JwsAccessor jws;

        public final ActivationRequestBuilder setJws(JwsAccessor jws) {
            Assert.notNull(jws, "JWS token must be non-null");
            this.jws = jws;
            return this;
        }

        public final JwsAccessor getJws() {
            return jws;
        }

        /**
         * Private, so builders come only from builder().
         */
        private ActivationRequestBuilder() {
        }

        /**
         * setJws must have been called first, since jws supplies both the CSR subject and the
         * code. Any failure while generating or writing the CSR is wrapped in
         * ApplicationRuntimeException.
         */
        public final ActivationRequest build() {
            String csr;
            try (StringWriter sw = new StringWriter()) {
                try (JcaPEMWriter pw = new JcaPEMWriter(sw)) {
                    pw.writeObject(PKI.generateClientCsr(getKeys(), jws.getBody().getSubject()));
                    pw.flush();
                }
                // Read only after the PEM writer is closed, so the full PEM text is present.
                csr = sw.toString();
            } catch (Exception e) {
                throw new ApplicationRuntimeException("Failed to generate client certificate request", e);
            }
            return new ActivationRequest(getKeys(), csr, jws.getEncoded());
        }
    }

    public static ActivationRequestBuilder builder() {
        return new ActivationRequestBuilder();
    }
}
