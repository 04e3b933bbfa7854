package com.zenrelor.agent.jmelody;

import ch.qos.logback.classic.Level;

/**
 * Each execute pushes the three log rates from JMLogAppender into the shared monitoring filter
 * under the constant keys, then starts a new window. The filter must already be set through
 * JMTools.setMonitoringFilter.
 */
public class LogCollector extends AbstractJMDataCollector {
    public static final String LOG_ERRORS_PER_SECOND = "log.errors.perSecond";
    public static final String LOG_WARNS_PER_SECOND = "log.warns.perSecond";
    public static final String LOG_INFOS_PER_SECOND = "log.infos.perSecond";

    @Override
    public boolean execute() {
        JMTools.getMonitoringFilter().addJRobinValue(LOG_ERRORS_PER_SECOND, JMLogAppender.getAverage(Level.ERROR));
        JMTools.getMonitoringFilter().addJRobinValue(LOG_WARNS_PER_SECOND, JMLogAppender.getAverage(Level.WARN));
        JMTools.getMonitoringFilter().addJRobinValue(LOG_INFOS_PER_SECOND, JMLogAppender.getAverage(Level.INFO));
        // The reset comes after the three reads, so the next run measures only events logged since
        // this one.
        JMLogAppender.reset();
        return true;
    }

    @Override
    protected String getName() {
        return "Logs collector";
    }
}
