/*
 * Sets the SSL-related JDBC properties for one kind of database from the agent's SSL context.
 * Shared instances for the supported database kinds are exposed as constants, and beforeConnect is
 * an optional hook that does nothing by default.
 */
package com.zenrelor.agent.db;

import com.zenrelor.agent.pki.ZenrelorSSLContext;

import java.util.Properties;

public interface SslPropertiesConfigurer {

    NotSupportedSslPropertiesConfigurer NOT_SUPPORTED = new NotSupportedSslPropertiesConfigurer();

    DefaultSslPropertiesConfigurer DEFAULT = new DefaultSslPropertiesConfigurer();

    MySqlSslPropertiesConfigurer MYSQL = new MySqlSslPropertiesConfigurer();

    SqlServerSslPropertiesConfigurer SQL_SERVER = new SqlServerSslPropertiesConfigurer();

    void setSslProperties(ZenrelorSSLContext sslContext, Properties jdbcProperties);

    default void beforeConnect() {
    }
}
