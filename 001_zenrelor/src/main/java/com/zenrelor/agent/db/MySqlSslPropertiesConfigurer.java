/*
 * Builds the MySQL driver's SSL properties from the agent's SSL context and merges them into the
 * JDBC properties. Any key the user already set is kept. The trust store and key store are named
 * by customkeystore: URLs. beforeConnect calls KeyStoreURLStreamHandler.ensureInitialized before a
 * connection is opened.
 */
package com.zenrelor.agent.db;

import com.zenrelor.agent.pki.KeyStoreURLStreamHandler;
import com.zenrelor.agent.pki.ZenrelorSSLContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySqlSslPropertiesConfigurer implements SslPropertiesConfigurer {
    private static final Logger LOG = LoggerFactory.getLogger(MySqlSslPropertiesConfigurer.class);

    private static final String USE_SSL_PROP = "useSSL";
    private static final String SSL_MODE_PROP = "sslMode";
    private static final String TRUST_CERTIFICATE_KEY_STORE_URL_PROP = "trustCertificateKeyStoreUrl";
    private static final String CLIENT_CERTIFICATE_KEY_STORE_URL_PROP = "clientCertificateKeyStoreUrl";

    @Override
    public void setSslProperties(ZenrelorSSLContext sslContext, Properties jdbcProperties) {
        Map<String, String> props = new HashMap<>();
        props.put(USE_SSL_PROP, "true");
        // Trust-all gives REQUIRED, which encrypts without checking certificates. Otherwise host
        // verification selects VERIFY_IDENTITY and its absence selects VERIFY_CA. For example,
        // trustAll=false with verifyHost=true yields VERIFY_IDENTITY.
        String sslMode = sslContext.getTrustAll() ? "REQUIRED" : (sslContext.getVerifyHost() ? "VERIFY_IDENTITY" : "VERIFY_CA");
        props.put(SSL_MODE_PROP, sslMode);
        LOG.debug("{}={}", SSL_MODE_PROP, props.get(SSL_MODE_PROP));
        // The keystore URLs are added only for the sides being verified, so an unverified side
        // gets no URL property at all.
        if (sslContext.isVerifyServer()) {
            props.put(TRUST_CERTIFICATE_KEY_STORE_URL_PROP, "customkeystore:trust_store");
        } else {
            LOG.trace("No server certificate");
        }
        if (sslContext.isVerifyClient()) {
            props.put(CLIENT_CERTIFICATE_KEY_STORE_URL_PROP, "customkeystore:key_store");
        } else {
            LOG.trace("No client certificate");
        }

        // User-supplied values win: a key that is already present is left unchanged and only
        // logged as a warning. For example, a user-set sslMode stays in effect even though
        // VERIFY_CA was computed.
        props.forEach((key, value) -> {
            if (jdbcProperties.containsKey(key)) {
                LOG.warn("You have overridden \"{}\" property which was automatically set to \"{}\" to enable SSL"
                        + " configuration, this can lead to unexpected behavior", key, value);
            } else {
                jdbcProperties.put(key, value);
            }
        });
    }

    @Override
    public void beforeConnect() {
        KeyStoreURLStreamHandler.ensureInitialized();
    }
}
