/*
 * Gives JSSE a key manager factory whose one key manager never picks a key. The shared INSTANCE
 * wires the private Spi in as its engine, so the factory's init and getKeyManagers calls land on
 * Spi, which always answers with the NoKeyManager singleton.
 */
package com.zenrelor.agent.pki;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Key manager factory whose one key manager holds no keys, used when no client key and certificate are
 * configured: the SSL context then sends no client certificate. Initialisation is ignored.
 */
final class TrustAllKeyManagerFactory extends KeyManagerFactory {
    public static final TrustAllKeyManagerFactory INSTANCE = new TrustAllKeyManagerFactory();

    private TrustAllKeyManagerFactory() {
        super(new Spi(), DummyProvider.INSTANCE, "TrustAll");
    }

    /**
     * Both init overloads are empty, so any key store, password or parameters passed in are
     * dropped, and calling init first is optional.
     */
    private static final class Spi extends KeyManagerFactorySpi {
        @Override
        protected void engineInit(KeyStore ks, char[] password) {
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) {
        }

        @Override
        protected KeyManager[] engineGetKeyManagers() {
            // A fresh array on each call, so changing it affects no later caller; its one element
            // is always the shared NoKeyManager.
            return new KeyManager[]{NoKeyManager.INSTANCE};
        }
    }

    /**
     * Offers no alias, so no client certificate is sent.
     */
    private static final class NoKeyManager extends X509ExtendedKeyManager {
        static final NoKeyManager INSTANCE = new NoKeyManager();

        /**
         * Every method answers null, so no alias is ever chosen, and getCertificateChain and
         * getPrivateKey give nothing for any alias name.
         */
        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return null;
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return null;
        }
    }
}
