/*
 * Gives JSSE a trust manager factory built once as INSTANCE, with the private Spi as its engine.
 * Init calls land on empty methods, and getTrustManagers hands back the Spi's single trust
 * manager.
 */
package com.zenrelor.agent.pki;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * Trust manager factory whose only trust manager accepts every certificate chain, for the
 * {@code trustAll} SSL option. Initialisation is ignored.
 */
final class TrustAllManagerFactory extends TrustManagerFactory {
    public static final TrustAllManagerFactory INSTANCE = new TrustAllManagerFactory();

    private TrustAllManagerFactory() {
        super(new Spi(), DummyProvider.INSTANCE, "TrustAll");
    }

    private static final class Spi extends TrustManagerFactorySpi {
        private final TrustManager[] trustManagers = {new TrustAllTrustManager()};

        @Override
        protected void engineInit(KeyStore ks) {
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) {
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            // Cloned so a caller cannot swap the element in the Spi's own array; the trust manager
            // inside is still the one shared instance.
            return trustManagers.clone();
        }
    }
}
