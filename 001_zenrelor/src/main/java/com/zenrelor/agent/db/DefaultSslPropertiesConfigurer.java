/*
 * Adds the ssl, sslmode and sslfactory JDBC properties that route SSL through the agent's socket
 * factory. Any value the user already set is kept, with a warning. sslmode becomes verify-full
 * when the SSL context verifies the host name and verify-ca otherwise.
 */
package com.zenrelor.agent.db;

import com.zenrelor.agent.pki.ZenrelorSSLContext;
import com.zenrelor.agent.pki.ZenrelorSocketFactory;

import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSslPropertiesConfigurer implements SslPropertiesConfigurer {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultSslPropertiesConfigurer.class);

    private static final String SSL_PROP = "ssl";
    private static final String SSLMODE_PROP = "sslmode";
    private static final String SSLFACTORY_PROP = "sslfactory";

    @Override
    public void setSslProperties(ZenrelorSSLContext sslContext, Properties jdbcProperties) {
        final Map<String, String> props = Map.of(
                SSL_PROP, "true",
                SSLMODE_PROP, sslContext.getVerifyHost() ? "verify-full" : "verify-ca",
                SSLFACTORY_PROP, ZenrelorSocketFactory.class.getName());

        // Each of the three properties is handled independently, so a user value for one key does
        // not stop the other two from being set.
        props.forEach((key, value) -> {
            if (jdbcProperties.containsKey(key)) {
                LOG.warn("You have overridden \"{}\" property which was automatically set to \"{}\"" +
                        " to enable SSL configuration, this can lead to unexpected behavior", key, value);
            } else {
                jdbcProperties.put(key, value);
            }
        });

        // Logs the effective sslmode, which may be the user's own value rather than the one
        // computed here.
        LOG.debug("{}={}", SSLMODE_PROP, jdbcProperties.get(SSLMODE_PROP));
    }
}
