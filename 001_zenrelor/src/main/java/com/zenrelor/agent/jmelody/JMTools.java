/*
 * Holds the process-wide monitoring switch and shared monitoring state. isEnabled combines a
 * system property with an environment variable, and setEnabled writes that property so later
 * checks see the new value. The AdvancedMonitoringFilter is stored in an atomic reference, and
 * readers such as the log collector get null until setMonitoringFilter has run.
 * createDownloadFileName joins the application name, a timestamp and a postfix.
 */
package com.zenrelor.agent.jmelody;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicReference;

import net.bull.javamelody.internal.common.Parameters;

public final class JMTools {
    /**
     * Produces an underscore-prefixed timestamp with hyphens in place of colons, so the result can
     * be used in file names.
     */
    static final DateTimeFormatter FILE_DT_FORMAT = DateTimeFormatter.ofPattern("_yyyy-MM-dd_HH-mm-ss");
    private static final String MONITORING_OPTION_ENV = "OPA_MONITORING";
    private static final String MONITORING_OPTION_PROP = "opaMonitoring";
    private static final AtomicReference<AdvancedMonitoringFilter> MONITORING_FILTER = new AtomicReference<>();

    private JMTools() {
        // prevent instantiating for utility classes
    }

    /**
     * Both comparisons are exact and case-sensitive. For example, property "TRUE" with environment
     * "true" gives true, because "TRUE" is not "false" and the environment value decides.
     */
    public static boolean isEnabled() {
        String env = System.getenv(MONITORING_OPTION_ENV);
        String prop = System.getProperty(MONITORING_OPTION_PROP);

        if (Boolean.FALSE.toString().equals(prop)) {
            return false;
        }
        // True if prop is true, or prop is not false and env is true
        return Boolean.TRUE.toString().equals(prop) || Boolean.TRUE.toString().equals(env);
    }

    public static void setEnabled(String value) {
        System.setProperty(MONITORING_OPTION_PROP, value);
    }

    public static AdvancedMonitoringFilter getMonitoringFilter() {
        return MONITORING_FILTER.get();
    }

    public static void setMonitoringFilter(AdvancedMonitoringFilter monitoringFilter) {
        MONITORING_FILTER.set(monitoringFilter);
    }

    public static String createDownloadFileName(String postfix) {
        return Parameters.getCurrentApplication() + FILE_DT_FORMAT.format(LocalDateTime.now()) + postfix;
    }
}
