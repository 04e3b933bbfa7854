/*
 * Rejects SSL setup for databases without support: setSslProperties throws
 * UnsupportedOperationException and never changes the JDBC properties.
 */
package com.zenrelor.agent.db;

import com.zenrelor.agent.pki.ZenrelorSSLContext;

import java.util.Properties;

public class NotSupportedSslPropertiesConfigurer implements SslPropertiesConfigurer {

    @Override
    public void setSslProperties(ZenrelorSSLContext sslContext, Properties jdbcProperties) {
        throw new UnsupportedOperationException("SSL configuration is not supported for this database");
    }
}
