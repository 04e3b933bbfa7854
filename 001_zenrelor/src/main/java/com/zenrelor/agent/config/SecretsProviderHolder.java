package com.zenrelor.agent.config;

import com.zenrelor.agent.secrets.SecretsProvider;
import com.zenrelor.agent.secrets.SecretsProviderException;

import java.util.Map;
import java.util.function.Supplier;

public interface SecretsProviderHolder {
    /**
     * Resolves the secret anew on each get(). Null results and provider failures become
     * ConfigParserException carrying the configuration path.
     */
    record SecretSupplier(SecretsProvider provider, String secretId, Map<String, Object> parameters, String[] context)
            implements Supplier<String> {

        public String get() {
            try {
                // With null or empty parameters, the one-argument lookup is used.
                String secret = parameters == null || parameters.isEmpty()
                        ? provider.getSecret(secretId)
                        : provider.getSecret(secretId, parameters);
                if (secret == null) {
                    throw new ConfigParserException(String
                                                            .format("Obtained secret value is null for {%s}", secretId),
                                                    context);
                }
                return secret;
            } catch (SecretsProviderException e) {
                // Only the provider exception's message is kept; other runtime exceptions
                // propagate unchanged.
                throw new ConfigParserException(String
                                                        .format("Failed to obtain secret value for {%s}, got %s",
                                                                secretId,
                                                                e.getMessage()),
                                                context);
            }
        }
    }


    /**
     * Returns the secret value or a supplier of it.
     * @param isZenrelorSecret is given secretId for zenrelor secret
     * @param ttlSeconds obtained secret ttl in seconds
     * @param secretId secret id
     * @param parameters secret parameters for provider
     * @param context location in configuration tree
     * @return secret value supplier or secret value
     */
    Object getSecretValueOrSupplier(boolean isZenrelorSecret, int ttlSeconds, String secretId,
                                                  Map<String, Object> parameters, String[] context);

    /**
     * TTL in seconds, applied when "cache" is absent or not a usable value.
     */
    int getDefaultTtl();

}
