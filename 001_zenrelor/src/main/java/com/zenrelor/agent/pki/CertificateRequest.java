/*
 * Base for requests sent to the certificate gateway. Subclasses supply the endpoint and a record
 * payload, and the shared execute posts that payload as JSON and returns the parsed certificate
 * result. The self-typed builder lets subclass builders chain setKeys and keep their own type.
 */
package com.zenrelor.agent.pki;

import com.zenrelor.agent.net.AgentNonRecoverableException;

import java.security.KeyPair;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.web.client.RestOperations;

abstract class CertificateRequest {
    private final KeyPair keys;

    public abstract String getEndpoint();

    public final KeyPair getKeys() { return this.keys; }

    protected abstract Record getPayload();

    public CertificateRequest(KeyPair keys) {
        this.keys = keys;
    }

    public static abstract class CertificateRequestBuilder<Self extends CertificateRequestBuilder<?>> {
        private KeyPair kp;

        /**
         * The unchecked cast returns the concrete builder type, so a chain that starts with
         * setKeys can still call subclass-specific setters.
         */
        public final Self setKeys(KeyPair kp) {
            Assert.notNull(kp, "Keys must be non-null");
            this.kp = kp;
            return (Self)this;
        }

        public final KeyPair getKeys() {
            return this.kp;
        }

        protected CertificateRequestBuilder() {

        }

        public abstract CertificateRequest build();
    }

    public final CertificateResult execute(RestOperations client) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<Record> entity = new HttpEntity<>(getPayload(), headers);

        ResponseEntity<CertificateResult> response = client.postForEntity(getEndpoint(), entity, CertificateResult.class);

        // Only 200 counts as success; any other 2xx, such as 201, is still treated as
        // non-recoverable.
        if (response.getStatusCode() != HttpStatus.OK) {
            throw new AgentNonRecoverableException("Remote server returned unexpected status code " + response.getStatusCode());
        }

        var result = response.getBody();

        // A 200 response with no body is also rejected, so callers never receive null.
        if (result == null) {
            throw new AgentNonRecoverableException("Remote server returned empty payload");
        }

        return result;
    }
}
