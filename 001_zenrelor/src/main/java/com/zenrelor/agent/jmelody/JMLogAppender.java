/*
 * Counts Logback events at ERROR, WARN and INFO level and turns the counts into per-second rates.
 * installOptionally attaches one appender to the root logger, but only when monitoring is enabled.
 * Each appended event increments the static counter for its level. getAverage divides a counter by
 * the seconds since lastTime, and reset starts a new window by zeroing every counter. All
 * instances share the counters and the window start.
 */
package com.zenrelor.agent.jmelody;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

public class JMLogAppender extends AppenderBase<ILoggingEvent> {
    private static final Map<Level, LongAdder> COUNTERS = Map.of(Level.ERROR, new LongAdder(),
                                                                      Level.INFO, new LongAdder(),
                                                                      Level.WARN, new LongAdder());
    /**
     * Start of the current counting window in epoch milliseconds. It stays 0 until the first
     * appended event or the first reset.
     */
    private static volatile long lastTime = 0;

    public static void installOptionally(LoggerContext lc, Logger root) {
        if (JMTools.isEnabled()) {
            final JMLogAppender appender = new JMLogAppender();
            appender.setContext(lc);
            appender.start();
            root.addAppender(appender);
        }
    }

    public static double getAverage(Level level) {
        final var counter = COUNTERS.get(level);
        if (counter == null) {
            // Levels without a counter, such as DEBUG or TRACE, report -1 instead of a rate.
            return -1;
        }

        // For example, 30 events counted 15000 ms after lastTime give 30 / 15.0 = 2.0 per second.
        final var periodSec =  (System.currentTimeMillis() - lastTime) / 1000.0;
        return counter.sum() / periodSec;
    }

    public static void reset() {
        lastTime = System.currentTimeMillis();
        COUNTERS.values().forEach(LongAdder::reset);
    }

    @Override
    protected void append(ILoggingEvent eventObject) {
        // Only the first event seen before any reset fixes the window start; later events leave it
        // alone.
        lastTime = lastTime == 0 ? System.currentTimeMillis() : lastTime;

        // Events at levels other than the three counted ones are dropped here.
        final var counter = COUNTERS.get(eventObject.getLevel());
        if (counter != null) {
            counter.increment();
        }
    }
}
