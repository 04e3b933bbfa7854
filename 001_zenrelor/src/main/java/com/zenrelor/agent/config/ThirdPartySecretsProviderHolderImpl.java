/*
 * Holds a single third-party secrets provider whose factory is registered by configure and invoked
 * lazily on the first secret lookup. Depending on the TTL, a lookup either resolves the secret at
 * once or hands out a supplier. Once any supplier has been handed out,
 * closeProviderIfNoRuntimeSecrets leaves the provider open. destroy closes it regardless and
 * clears the stored configuration.
 */
package com.zenrelor.agent.config;

import com.google.common.base.Suppliers;
import com.zenrelor.agent.secrets.SecretsProvider;
import com.zenrelor.agent.secrets.SecretsProviderException;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.springframework.beans.factory.DisposableBean;

public class ThirdPartySecretsProviderHolderImpl implements ThirdPartySecretsProviderHolder, DisposableBean {
    private volatile SecretsProvider secretsProvider = null;
    private volatile Supplier<SecretsProvider> secretsProviderFactory = null;
    private Object[] secretsProviderArgs = null;
    private String[] secretsProviderContext = null;
    private boolean hasRuntimeSecrets = false;

    @Override
    public int getDefaultTtl() {
        return Integer.MAX_VALUE;
    }

    @Override
    public void configure(Object[] args, Supplier<SecretsProvider> factory, String[] context) {
        // Only the first configuration is kept: a repeat call with element-wise equal args does
        // nothing, and any other args throw.
        if (secretsProviderArgs != null) {
            if (!Arrays.equals(secretsProviderArgs, args)) {
                throw new ConfigParserException("Changing secret provider configuration is not supported (you need to restart OPA)", context);
            }
        } else {
            secretsProviderArgs = args;
            secretsProviderFactory = factory;
            secretsProviderContext = context;
        }
    }

    private SecretsProvider getSecretsProvider(String[] context) {
        var p = secretsProvider;
        if (p == null) {
            // Double-checked locking on the volatile field means concurrent first lookups create
            // only one provider.
            synchronized (this) {
                p = secretsProvider;
                if (p == null) {
                    if (secretsProviderFactory == null) {
                        throw new ConfigParserException("Secret provider is not configured", context);
                    }
                    try {
                        p = secretsProviderFactory.get();
                    } catch (SecretsProviderException e) {
                        // A factory failure is reported against the context saved by configure,
                        // where the provider was declared, not against the lookup's context.
                        throw new ConfigParserException("Failed to create secret provider, got " + e.getMessage(), secretsProviderContext);
                    }
                    secretsProvider = p;
                }
            }
        }
        return p;
    }

    @Override
    public Object getSecretValueOrSupplier(boolean zenrelorProvider, int secretTtl, String secretId, Map<String, Object> parameters, String[] context) {
        if (zenrelorProvider) {
            throw new ConfigParserException("Zenrelor secret provider does not work if third-party secret provider is configured", context);
        }
        var provider = getSecretsProvider(context);
        // Integer.MAX_VALUE, the default TTL here, means resolve now and return the value. Any
        // other TTL marks the secret as runtime.
        var isRuntime = secretTtl != Integer.MAX_VALUE;
        if (isRuntime) {
            hasRuntimeSecrets = true;
        }
        var supplier = new SecretSupplier(provider, secretId, parameters, context);
        if (isRuntime) {
            // TTL 0 returns a supplier that fetches on every call. A positive TTL such as 60
            // caches each fetched value for 60 seconds.
            return secretTtl == 0 ? supplier : Suppliers.memoizeWithExpiration(supplier::get, secretTtl, TimeUnit.SECONDS);
        } else {
            return supplier.get();
        }
    }

    private void closeSecretsProvider() {
        if (secretsProvider != null) {
            secretsProvider.close();
        }
        // Clearing the arguments lets a later configure call accept a different configuration.
        secretsProvider = null;
        secretsProviderArgs = null;
        secretsProviderFactory = null;
        secretsProviderContext = null;
    }

    @Override
    public void closeProviderIfNoRuntimeSecrets() {
        if (!hasRuntimeSecrets) {
            closeSecretsProvider();
        }
    }

    @Override
    public void destroy() throws Exception {
        closeSecretsProvider();
    }
}
