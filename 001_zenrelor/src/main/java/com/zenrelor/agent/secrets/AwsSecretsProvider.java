/*
 * Reads secrets from AWS Secrets Manager through one client built in the constructor from an
 * optional region and optional static keys. getSecret returns the string payload, or failing that
 * the binary payload decoded from Base64 and read as UTF-8, while the parameterised variant always
 * throws. SDK failures surface as SecretsProviderException, and close releases the client, logging
 * instead of throwing.
 */
package com.zenrelor.agent.secrets;

import com.zenrelor.agent.utils.TextUtils;

import java.util.Base64;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;
import org.springframework.util.Assert;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClientBuilder;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;

public final class AwsSecretsProvider implements SecretsProvider {

    private static final Logger LOG = LoggerFactory.getLogger(AwsSecretsProvider.class);

    /**
     * Created once and shared by every lookup until close is called.
     */
    private final SecretsManagerClient client;

    public AwsSecretsProvider(
            @Nullable String regionId,
            @Nullable String accessKeyId,
            @Nullable String secretAccessKey) {
        SecretsManagerClientBuilder builder = SecretsManagerClient.builder();
        // A null region leaves region resolution to the SDK builder's defaults.
        if (regionId != null) {
            // Known region ids resolve to the SDK's constant. An unknown id is only logged at
            // debug and still used through Region.of, so it is not rejected here.
            Region region = Region.regions()
                    .stream()
                    .filter(r -> r.id().equals(regionId))
                    .findFirst()
                    .orElseGet(() -> {
                        LOG.debug("Unknown AWS region: " + regionId);
                        return Region.of(regionId);
                    });
            builder.region(region);
        }
        // Static keys are used when either part is given. With both null, the builder keeps the
        // SDK's default credential lookup.
        if (accessKeyId != null || secretAccessKey != null) {
            builder.credentialsProvider(StaticCredentialsProvider.create(
                AwsBasicCredentials.create(accessKeyId, secretAccessKey)));
        }
        // Build errors are wrapped so callers see a provider-named message.
        try {
            client = builder.build();
        } catch (RuntimeException e) {
            throw new SecretsProviderException(this, e);
        }
    }

    @Override
    public String name() {
        return "AWS";
    }

    @Override
    public String getSecret(String id) {
        Assert.notNull(id, "AWS secret ID cannot be null");
        String secret = null;
        try {
            GetSecretValueResponse response = client.getSecretValue(r -> r.secretId(id));
            // The string payload wins when present, and a binary payload is decoded from Base64
            // with its bytes read as UTF-8. If neither is set, secret stays null and the check
            // below rejects it.
            if (response.secretString() != null) {
                secret = response.secretString();
            } else if (response.secretBinary() != null) {
                secret = TextUtils.stringUtf8(Base64.getDecoder().decode(response.secretBinary().asByteBuffer()).array());
            }
        } catch (RuntimeException e) {
            throw new SecretsProviderException(this, id, e);
        }
        if (secret == null) {
            throw new SecretsProviderException(this, id, "Secret value is null");
        }
        return secret;
    }

    @Override
    public String getSecret(String id, Map<String, Object> parameters) {
        // Parameters are only rendered into the error message, e.g. {stage=prod,v=2}.
        var paramsStr = parameters.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
        throw new SecretsProviderException(this, id,
                "Getting secrets with parameters is not supported; parameters: " + paramsStr);
    }

    @Override
    public void close() {
        try {
            client.close();
        } catch (RuntimeException e) {
            LOG.warn("Failed to properly close AWS secrets manager client, got {}", e.toString());
        }
    }
}
