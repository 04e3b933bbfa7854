/*
 * Turns the agent's SSL context into SQL Server JDBC connection properties: encryption is always
 * on, trust-all becomes trustServerCertificate, and server and client verification each write a
 * key store to a temp file locked with a fresh random password. Generated values are added only
 * where the user has not set the same property; clashing user values are kept and a warning is
 * logged. Failure to write either store becomes a ConfigParserException.
 */
package com.zenrelor.agent.db;

import com.zenrelor.agent.config.ConfigParserException;
import com.zenrelor.agent.pki.ZenrelorSSLContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlServerSslPropertiesConfigurer implements SslPropertiesConfigurer {
    private static final Logger LOG = LoggerFactory.getLogger(SqlServerSslPropertiesConfigurer.class);

    @Override
    public void setSslProperties(ZenrelorSSLContext sslContext, Properties jdbcProperties) {
        HashMap<String, String> map = new HashMap<>();

        map.put("encrypt", "true");
        // When trust-all is true, the driver skips validating the server certificate.
        map.put("trustServerCertificate", Boolean.toString(sslContext.getTrustAll()));

        if (sslContext.isVerifyServer()) {
            try {
                String password = generateTempPassword();
                File file = saveToTempFile(sslContext.getTrustStore(), password);
                map.put("trustStore", file.getAbsolutePath());
                map.put("trustStorePassword", password);
            } catch (IOException | GeneralSecurityException e) {
                throw new ConfigParserException("Error creating trustStore for the server certificate");
            }
        }

        if (sslContext.isVerifyClient()) {
            try {
                String password = generateTempPassword();
                File file = saveToTempFile(sslContext.getPkcs12KeyStore(), password);
                map.put("clientCertificate", file.getAbsolutePath());
                map.put("clientKeyPassword", password);
            } catch (IOException | GeneralSecurityException e) {
                throw new ConfigParserException("Error creating keyStore for the client key and certificate");
            }
        }

        // There is no host-verification property here, so that setting is only warned about.
        if (sslContext.getVerifyHost()) {
            LOG.warn("verifyHost configuration property is not supported for SQL Server");
        }

        // Keys already present in jdbcProperties keep the user's value.
        map.forEach((key, value) -> {
            if (jdbcProperties.containsKey(key)) {
                LOG.warn("You have overridden \"{}\" property which was automatically set to \"{}\" " +
                        "to enable SSL configuration, this can lead to unexpected behavior", key, value);
            } else {
                jdbcProperties.put(key, value);
            }
        });
    }

    private String generateTempPassword() {
        // 130 random bits in base 32 give a password of at most 26 characters.
        return new BigInteger(130, new SecureRandom()).toString(32);
    }

    private File saveToTempFile(KeyStore keystore, String password) throws IOException, GeneralSecurityException {
        // The file is removed at normal JVM exit; until then it holds the store encrypted with the
        // given password.
        File temp = File.createTempFile("keystore", "");
        temp.deleteOnExit();

        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(temp))) {
            keystore.store(out, password.toCharArray());
        }
        return temp;
    }
}
