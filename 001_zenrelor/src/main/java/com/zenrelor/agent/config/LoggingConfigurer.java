/*
 * Adjusts Logback at runtime. It sets logger levels from a Configuration section, optionally
 * installs a JMLogAppender, and attaches a CloudAppender built with a RestOperations client. The
 * constructor binds to the Logback LoggerContext behind SLF4J and to its root logger, and the
 * later calls share both. Setup methods return this so they can be chained.
 */
package com.zenrelor.agent.config;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.filter.ThresholdFilter;

import com.zenrelor.agent.jmelody.JMLogAppender;
import com.zenrelor.agent.telemetry.log.CloudAppender;

import java.util.Locale;
import java.util.function.Supplier;

import org.slf4j.LoggerFactory;
import org.springframework.core.env.PropertyResolver;
import org.springframework.web.client.RestOperations;

public class LoggingConfigurer {

    private final PropertyResolver env;

    private final Configuration config;

    private final LoggerContext logbackContext;

    private final Logger rootLogger;

    public LoggingConfigurer(PropertyResolver env, Configuration config) {
        this.env = env;
        this.config = config;

        // Fails with IllegalStateException when SLF4J is bound to something other than Logback.
        this.logbackContext = get(LoggerContext.class, LoggerFactory::getILoggerFactory);
        this.rootLogger = logbackContext.getLogger(Logger.ROOT_LOGGER_NAME);
    }

    public LoggingConfigurer setupBasic() {
        // Each string entry is read as a logger name and a level; for example, sql=debug sets the
        // logger SQL to DEBUG.
        config.forEachString((logger, levelName) -> {
            String loggerName = calibrateName(logger);
            setLoggerLevel(loggerName, levelName);
        });

        JMLogAppender.installOptionally(logbackContext, rootLogger);
        return this;
    }
    private void setLoggerLevel(String loggerName, String levelName) {
        Logger logger = get(Logger.class, () -> LoggerFactory.getLogger(loggerName));
        // Logback turns an unrecognised level name into DEBUG.
        Level level = Level.toLevel(levelName);
        logger.setLevel(level);
    }

    public boolean isCloudTelemetryEnabled() {
        // The presence of log-cloud-off disables cloud logging whatever its value; otherwise the
        // cloud flag defaults to true.
        return !env.containsProperty("log-cloud-off") && config.getBooleanOrDefault("cloud", true);
    }

    public LoggingConfigurer setupCloudAppender(RestOperations httpClient) {
        if (isCloudTelemetryEnabled()) {
            ThresholdFilter thresholdFilter = new ThresholdFilter();
            // TRACE events are dropped before they reach the cloud appender.
            thresholdFilter.setLevel(Level.DEBUG.levelStr);
            // A ThresholdFilter that is not started lets every event through, so it must be
            // started before use.
            thresholdFilter.start();
            CloudAppender appender = new CloudAppender(httpClient);
            appender.addFilter(thresholdFilter);
            appender.setContext(logbackContext);
            appender.start();
            rootLogger.addAppender(appender);
            rootLogger.info("Log cloud appender is enabled");
        } else {
            rootLogger.trace("Cloud appender is deactivated by current configuration");
        }
        return this;
    }

    private static String calibrateName(String name) {

        // Matching ignores case, so Zenrelor and ZENRELOR both map to com.zenrelor, while unknown
        // names are returned with their original case.
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "zenrelor" -> "com.zenrelor";
            case "local" -> "com.zenrelor.local";
            case "sql" -> "SQL";
            default -> name;
        };
    }

    private static <T> T get(Class<T> target, Supplier<Object> valueSupp) {
        Object value = valueSupp.get();
        try {
            return target.cast(value);
        } catch (ClassCastException e) {
            throw new IllegalStateException("Incompatible value. Expected type: %s; Supplied type: %s."
                                                    .formatted(target, value.getClass()), e);
        }
    }
}
