/*
 * Base for collectors that sample data periodically on a supplied Timer. start wraps the
 * subclass's execute in a TimerTask that runs at once and then every JavaMelody resolution period.
 * The task cancels itself when execute returns false or after more than 100 exceptions, and stop
 * cancels it from outside. A static switch pauses every collector's task without unscheduling it.
 */
package com.zenrelor.agent.jmelody;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import net.bull.javamelody.internal.common.Parameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base abstract class for Java Melody collectors
 */
public abstract class AbstractJMDataCollector implements JMDataCollector {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractJMDataCollector.class);
    private static final int MAX_ERRORS_COUNT = 100;
    private final AtomicInteger errorsCount = new AtomicInteger(0);
    private TimerTask timerTask;
    /**
     * Shared by all subclasses; while it is false each run returns immediately, and runs resume as
     * soon as it is set back to true.
     */
    private static volatile boolean useTimer = true;

    @Override
    public void start(Timer timer) {
        long resolutionSeconds = Parameters.getResolutionSeconds();
        LOG.info("Activated {} with resolutionSeconds = {}", getName(), resolutionSeconds);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (!useTimer) {
                    return;
                }
                try {
                    if (!execute()) {
                        timerTask.cancel();
                        LOG.info("Task {} is cancelled", getName());
                    }
                } catch (Exception ex) {
                    LOG.error("Execution {} error, count={}", getName(), errorsCount.get(), ex);
                    // The counter is per instance and never reset, so the 101st failure over the
                    // collector's lifetime cancels the task, even with successes in between.
                    if (errorsCount.incrementAndGet() > MAX_ERRORS_COUNT) {
                        timerTask.cancel();
                    }
                }
            }
        };
        // The period is in milliseconds, so a resolution of 60 seconds gives 60000.
        timer.schedule(timerTask, 0, resolutionSeconds * 1000);
    }

    protected abstract boolean execute() throws Exception;

    protected abstract String getName();

    @Override
    public void stop() {
        if (timerTask != null) {
            try {
                timerTask.cancel();
            } catch (Exception ex) {
                LOG.error("Can't cancel the task {}", getName(), ex);
            }
        }
    }

    public static void useTimer(boolean ut) {
        useTimer = ut;
    }
}
