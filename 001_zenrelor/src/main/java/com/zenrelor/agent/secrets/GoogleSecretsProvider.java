/*
 * Reads secrets from Google Cloud Secret Manager with one client built in the constructor. Its
 * credentials come from a service account key given as JSON text or as a map serialised to JSON,
 * or from the library's defaults when the key is null. getSecret reads a secret version by its
 * resource name and rejects a blank payload, while the parameterised variant always throws. close
 * releases the client and only logs failures.
 */
package com.zenrelor.agent.secrets;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.secretmanager.v1.AccessSecretVersionResponse;
import com.google.cloud.secretmanager.v1.SecretManagerServiceClient;
import com.google.cloud.secretmanager.v1.SecretManagerServiceSettings;
import com.zenrelor.agent.utils.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;
import org.springframework.util.Assert;

public final class GoogleSecretsProvider implements SecretsProvider {

    private static final Logger LOG = LoggerFactory.getLogger(GoogleSecretsProvider.class);

    private final SecretManagerServiceClient client;

    public GoogleSecretsProvider(Map<?, ?> key) {
        this(writeKeyJson(key));
    }

    /**
     * Jackson turns the map into the JSON text that the string constructor parses as credentials.
     * A serialisation failure becomes a plain RuntimeException, not a SecretsProviderException.
     */
    private static String writeKeyJson(Map<?, ?> key) {
        try {
            return new ObjectMapper().writeValueAsString(key);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public GoogleSecretsProvider(@Nullable String key) {
        try {
            var settings = SecretManagerServiceSettings.newBuilder();
            if (key != null) {
                var credentials = GoogleCredentials.fromStream(
                        new ByteArrayInputStream(TextUtils.bytesUtf8(key)));
                settings.setCredentialsProvider(FixedCredentialsProvider.create(credentials));
            }
            client = SecretManagerServiceClient.create(settings.build());
        } catch (IOException | RuntimeException e) {
            throw new SecretsProviderException(this, e);
        }
    }

    @Override
    public String name() {
        return "Google";
    }

    @Override
    public String getSecret(String id) {
        Assert.notNull(id, "Google Cloud secret ID cannot be null");
        try {
            // id is passed as the secret version resource name, e.g.
            // projects/p/secrets/s/versions/latest.
            AccessSecretVersionResponse response = client.accessSecretVersion(id);
            String secret = response.getPayload().getData().toStringUtf8();
            // Whitespace-only payloads count as missing, unlike the AWS provider, which only
            // rejects a null value.
            if (secret.isBlank()) {
                throw new SecretsProviderException(this, "Secret value is blank");
            }
            return secret;
        } catch (RuntimeException e) {
            throw new SecretsProviderException(this, e);
        }
    }

    @Override
    public String getSecret(String id, Map<String, Object> parameters) {
        var paramsStr = parameters.entrySet().stream()
                .map(e -> e.getKey() + '=' + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
        throw new SecretsProviderException(this, id,
                "Getting secrets with parameters is not supported; parameters: " + paramsStr);
    }

    @Override
    public void close() {
        // Failures are logged briefly at warn, with the stack trace only at debug.
        try {
            client.close();
        } catch (Exception e) {
            LOG.warn("Failed to properly close Google secret manager client, got {}", e.toString());
            LOG.debug("Stacktrace:", e);
        }
    }
}
