/*
 * Fetches secrets from the backend and also acts as its own holder for references marked as using
 * this provider. Lookups accept only TTL 0, which is the default here, and return a supplier bound
 * to this instance rather than a value, so nothing is cached on this side. Each fetch POSTs the
 * secret id and connection_id and decrypts the response body with the agent's client key. NONE is
 * a holder that rejects all lookups.
 */
package com.zenrelor.agent.config;

import com.zenrelor.agent.jwt.JwtHolder;
import com.zenrelor.agent.net.AgentSSLContext;
import com.zenrelor.agent.pki.BulkEncryption;
import com.zenrelor.agent.secrets.SecretsProvider;
import com.zenrelor.agent.secrets.SecretsProviderException;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.web.client.RestOperations;

public class ZenrelorSecretsProvider implements SecretsProvider, SecretsProviderHolder {
    private final static Logger LOG = LoggerFactory.getLogger(ZenrelorSecretsProvider.class);

    private final static String URL_PATH = "/on_prem_api/resolve_property";
    private final JwtHolder jwt;
    private final AgentSSLContext sslContext;
    private final RestOperations rest;

    public ZenrelorSecretsProvider(AgentSSLContext sslContext, RestOperations rest, JwtHolder jwt) {
        this.sslContext = sslContext;
        this.rest = rest;
        this.jwt = jwt;
    }

    @Override
    public String name() {
        return "zenrelor";
    }

    @Override
    public String getSecret(String id) {
        // Every backend call needs a connection_id parameter, so the parameterless form always
        // fails.
        throw new SecretsProviderException(this, id, "Getting secrets without parameters is not supported");
    }

    @Override
    public String getSecret(String id, Map<String, Object> parameters) {
        LOG.trace("Checking in to Zenrelor backend at {}", URL_PATH);
        // A missing id or connection_id fails here with a NullPointerException before any request
        // is sent.
        var body = Map.of(
                "property", Objects.requireNonNull(id),
                "connection_id", Objects.requireNonNull(parameters.get("connection_id"))
        );
        var request = RequestEntity
                .post(URL_PATH)
                .header(HttpHeaders.AUTHORIZATION, "Token " + jwt.token())
                .contentType(MediaType.APPLICATION_JSON)
                .body(body);
        var response = rest.exchange(request, String.class).getBody();
        LOG.trace("Backend responded with {}", response);
        if (response != null) {
            // The body is an encrypted payload, not the secret itself. Decryption uses the client
            // key from the agent's SSL context.
            return BulkEncryption.decrypt(sslContext.getClientKey(), response);
        }
        // A null body is treated as an error, never as an empty secret.
        LOG.warn("Received empty response from Zenrelor backend");
        throw new IllegalStateException("Unknown response");
    }

    @Override
    public int getDefaultTtl() {
        return 0;
    }

    @Override
    public Object getSecretValueOrSupplier(boolean zenrelorProvider, int secretTtl, String secretId, Map<String, Object> parameters, String[] context) {
        // Only references marked for this provider are accepted. Any nonzero TTL is rejected
        // because results are never memoized here.
        if (!zenrelorProvider) {
            throw new ConfigParserException("Secret provider is not configured", context);
        }
        if (secretTtl != 0) {
            throw new ConfigParserException("Zenrelor secret provider does not support caching", context);
        }
        return new SecretSupplier(this, secretId, parameters, context);
    }

    @Override
    public void close() {
        // no-op
    }

    public static final SecretsProviderHolder NONE = new SecretsProviderHolder() {
        @Override
        public int getDefaultTtl() {
            return 0;
        }

        @Override
        public Object getSecretValueOrSupplier(boolean zenrelorProvider, int secretTtl, String secretId,
                                               Map<String, Object> parameters, String[] context) {
            throw new UnsupportedOperationException("SecretsProvider is not supported");
        }
    };
}
