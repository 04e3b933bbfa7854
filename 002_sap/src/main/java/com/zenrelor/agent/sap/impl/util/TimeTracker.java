/*
 * Runs a supplier while measuring wall-clock time, logging the elapsed milliseconds at trace level
 * on success or warn level on failure, then returning the result or rethrowing.
 */
package com.zenrelor.agent.sap.impl.util;

import com.zenrelor.agent.sap.impl.action.ThrowingSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TimeTracker {

    private final String label;
    private final Logger logger;

    /* package-private */ TimeTracker(String label, Logger logger) {
        this.label = label;
        this.logger = logger;
    }

    public TimeTracker(String label) {
        this(label, LoggerFactory.getLogger(TimeTracker.class));
    }

    /**
     * Checked exceptions from the supplier are wrapped in RuntimeException so callers need no
     * throws clause, while runtime exceptions propagate unchanged.
     */
    public <T> T getAndMeasureTime(ThrowingSupplier<T> supplier) {
        T result = null;
        Exception caughtException = null;
        long startTime = System.currentTimeMillis();
        long endTime;
        try {
            result = supplier.get();
        } catch (Exception e) {
            caughtException = e;
        } finally {
            endTime = System.currentTimeMillis();
        }
        if (caughtException == null) {
            logger.trace("Time spent in `{}`: {} ms | SUCCESS", label, endTime - startTime);
            return result;
        }
        logger.warn("Time spent in `{}`: {} ms | FAILURE", label, endTime - startTime);
        throw (caughtException instanceof RuntimeException re) ? re : new RuntimeException(caughtException);
    }
}
