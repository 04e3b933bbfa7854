package com.zenrelor.agent.config;

import com.zenrelor.agent.secrets.SecretsProvider;

import java.util.function.Supplier;

public interface ThirdPartySecretsProviderHolder extends SecretsProviderHolder {

    void configure(Object[] args, Supplier<SecretsProvider> factory, String[] context);

    /**
     * Implementation of this method should close the secrets
     * provider if there are no runtime secrets configured.
     */
    void closeProviderIfNoRuntimeSecrets();

    /**
     * NONE rejects configure, so its factory stays null and every secret lookup fails with "Secret
     * provider is not configured".
     */
    ThirdPartySecretsProviderHolderImpl NONE = new ThirdPartySecretsProviderHolderImpl() {

        @Override
        public void configure(Object[] args, Supplier<SecretsProvider> factory, String[] context) {
            throw new UnsupportedOperationException("SecretsProvider is not supported");
        }
    };
}
