/*
 * Reads secrets from Azure Key Vault through asynchronous clients, blocking on each call for at
 * most 60 seconds. The constructor builds a default client only when a vault name is given. The
 * parameterised lookup reuses that client when vault and tenant match the configured ones and
 * otherwise builds a fresh one. Every client shares one single-thread Netty event loop and the
 * configured client id and secret, and close shuts that loop down.
 */
package com.zenrelor.agent.secrets;

import com.azure.core.credential.TokenCredential;
import com.azure.core.http.HttpClient;
import com.azure.core.http.netty.NettyAsyncHttpClientBuilder;
import com.azure.identity.ChainedTokenCredentialBuilder;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.identity.EnvironmentCredentialBuilder;
import com.azure.identity.ManagedIdentityCredentialBuilder;
import com.azure.security.keyvault.secrets.SecretAsyncClient;
import com.azure.security.keyvault.secrets.SecretClientBuilder;
import com.azure.security.keyvault.secrets.models.KeyVaultSecret;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;
import org.springframework.util.Assert;

public class AzureSecretsProvider implements SecretsProvider {

    private static final Logger LOG = LoggerFactory.getLogger(AzureSecretsProvider.class);

    private static final Duration TIMEOUT = Duration.ofSeconds(60);

    private final String vault;
    private final String tenant;
    private final String clientId;
    private final String clientSecret;
    /**
     * Null when no vault was configured, so the plain getSecret fails instead of falling back.
     */
    private final SecretAsyncClient client;
    /**
     * One thread serves HTTP traffic for all clients this provider creates, including per-call
     * ones.
     */
    private final EventLoopGroup eventLoopGroup;

    public AzureSecretsProvider(
            @Nullable String vault,
            @Nullable String tenant,
            @Nullable String clientId,
            @Nullable String clientSecret) {
        this.vault = vault;
        this.tenant = tenant;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        eventLoopGroup = new NioEventLoopGroup(1);
        // A blank vault name fails here with the Assert's IllegalArgumentException, which is not
        // wrapped.
        client = vault != null
                ? createAsyncClient(vault, tenant)
                : null;
    }

    @Override
    public String name() {
        return "Azure";
    }

    @Override
    public String getSecret(String name) {
        if (client == null) {
            throw new SecretsProviderException(this,
                "Secrets provider client is not initialized. Check if vault is configured");
        }
        return getSecretInternal(client, name);
    }

    @Override
    public String getSecret(String name, Map<String, Object> parameters) {
        // Objects.toString returns the configured value when the parameter is absent and the
        // parameter's string form otherwise, so vault="other" overrides the field.
        var vault = Objects.toString(parameters.get("vault"), this.vault);
        var tenant = Objects.toString(parameters.get("tenant"), this.tenant);
        if (vault == null) {
            throw new SecretsProviderException(this,
                "Secrets provider client is not initialized. Check if vault is configured");
        }
        SecretAsyncClient client;
        // With no configured vault, any given vault parameter differs from null, so a new client
        // is built.
        if (Objects.equals(this.vault, vault) && Objects.equals(this.tenant, tenant)) {
            client = this.client;
        } else {
            // Parameters supplied, and they're different from configured settings, so recreate client
            client = createAsyncClient(vault, tenant);
        }
        return getSecretInternal(client, name);
    }

    @Override
    public void close() {
        // A zero quiet period and zero timeout ask for immediate shutdown. The method returns
        // without waiting, and the listener only logs the outcome.
        eventLoopGroup.shutdownGracefully(0, 0, TimeUnit.SECONDS)
                .addListener(future -> {
                    if (future.isSuccess()) {
                        LOG.debug("EventLoopGroup stopped");
                    } else {
                        LOG.debug("Failed to stop EventLoopGroup gracefully", future.cause());
                    }
                });
    }

    private SecretAsyncClient createAsyncClient(@Nullable String vault, @Nullable String tenant) {
        Assert.notNull(vault, "Azure vault name cannot be null");
        Assert.isTrue(!vault.isBlank(), "Azure vault name cannot be blank");
        var vaultUrl = "https://" + vault + ".vault.azure.net";

        try {
            return new SecretClientBuilder()
                    .vaultUrl(vaultUrl)
                    .credential(makeCredential(tenant, clientId, clientSecret))
                    .httpClient(createHttpClient())
                    .buildAsyncClient();
        } catch (RuntimeException e) {
            throw new SecretsProviderException(this, e);
        }
    }

    private HttpClient createHttpClient() {
        return new NettyAsyncHttpClientBuilder()
                .eventLoopGroup(eventLoopGroup)
                .build();
    }

    private TokenCredential makeCredential(String tenant, String clientId, String clientSecret) {
        // With neither client id nor secret, tenant is ignored and credentials come from the
        // environment first, then from managed identity.
        if (clientId == null && clientSecret == null) {
            // Shouldn't set tenantId, clientId or clientSecret when none of them was provided
            return new ChainedTokenCredentialBuilder()
                    .addLast(new EnvironmentCredentialBuilder().build())
                    .addLast(new ManagedIdentityCredentialBuilder().build())
                    .build();
        } else {
            return new ClientSecretCredentialBuilder()
                    .tenantId(tenant)
                    .clientId(clientId)
                    .clientSecret(clientSecret)
                    .build();
        }
    }

    private String getSecretInternal(SecretAsyncClient client, String name) {
        Assert.notNull(name, "Azure secret name cannot be null");
        KeyVaultSecret secret;
        try {
            // block waits at most TIMEOUT, and a timeout or service error is wrapped. An empty
            // result yields null, which the check below rejects.
            secret = client.getSecret(name).block(TIMEOUT);
        } catch (RuntimeException e) {
            throw new SecretsProviderException(this, e);
        }
        if (secret == null) {
            throw new SecretsProviderException(this, "Secret is null");
        }

        // Only the secret's identifier is logged, not its value.
        LOG.info("Retrieved secret {}", secret.getId());
        return secret.getValue();
    }
}
