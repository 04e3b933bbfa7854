/*
 * Command-line check of one database profile. It loads the server configuration from
 * conf/config.yml and builds a data source for the named profile. It then raises logging to TRACE
 * and validates a connection. Finally it runs one streaming select, prints the row count and
 * elapsed time, and destroys the profile.
 */
package com.zenrelor.agent.doctor;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.zenrelor.agent.config.AgentConfig;
import com.zenrelor.agent.config.Configuration;
import com.zenrelor.agent.config.ServerConfig;
import com.zenrelor.agent.config.ThirdPartySecretsProviderHolderImpl;
import com.zenrelor.agent.db.DataSourceAndEngine;
import com.zenrelor.agent.db.DataSourceFactory;
import com.zenrelor.agent.db.DatabaseProfile;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.LoggerFactory;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.util.Assert;

public class JdbcProbe {
    /**
     * profileName must be non-empty. A null sql runs SELECT 1. The method returns 0 unless an
     * exception escapes.
     */
    public static int run(String profileName, String sql, boolean benchmarkOnly) {
        Assert.hasLength(profileName, "Profile not defined");

        System.out.println("Initializing.");

        // These properties are set before StandardEnvironment and ServerConfig are created, so the
        // environment's system-property source already contains them when the configuration is
        // read.
        System.setProperty("log-cloud-off", "");
        System.setProperty("conf-cloud-off", "");
        StandardEnvironment environment = new StandardEnvironment();
        ServerConfig config = new ServerConfig(new FileSystemResource("conf/config.yml"), environment, null, new ThirdPartySecretsProviderHolderImpl(), null, false);

        Configuration database = config.getInitialSectionConfig("database");
        Configuration profileConfig = database.getSection(profileName);
        AgentConfig agentConfig = config.agentConfig().get();
        Assert.notNull(agentConfig, "AgentConfig not initialized");

        DataSourceAndEngine dataSource = DataSourceFactory.configureDataSource(profileConfig, config.getExtensionClassLoader());
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.getLogger("com.zenrelor").setLevel(Level.TRACE);
        // The "SQL" logger at TRACE makes StreamingResultSetExtractor print its first-row and
        // all-rows timings.
        context.getLogger("SQL").setLevel(Level.TRACE);

        DatabaseProfile profile = new DatabaseProfile(profileName, profileConfig, dataSource.getDataSource(), dataSource.getEngine(), null);

        System.out.println("Using profile: " + profileName + ", benchmark only: " + benchmarkOnly);
        sql = sql == null ? "SELECT 1" : sql;
        System.out.println("Query: [" + sql + "]");

        // Validation runs before the timer starts, so the connection check is not part of the
        // reported query time.
        profile.validateConnection(null);
        System.out.println("Connection validated successfully.");

        // Times the whole streamingSelect call, including fetching and any row handling.
        Timing t = new Timing();
        AtomicLong rowCount = new AtomicLong(0L);
        // Rows are only counted. The lambda cannot assign a local variable, hence the AtomicLong.
        // With benchmarkOnly the rows are not converted nor encoded, so the returned count is used.
        rowCount.set(profile.streamingSelect(null, sql, Collections.emptyList(), null, null, null,
                (index, row) -> rowCount.incrementAndGet(), null, benchmarkOnly));
        System.out.println("Retrieved " + rowCount.get() + " rows");
        System.out.println("Query took: " + t.elapsed() + " sec.");

        // A failure to destroy the profile is only printed, and the method still returns 0.
        try {
            profile.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
