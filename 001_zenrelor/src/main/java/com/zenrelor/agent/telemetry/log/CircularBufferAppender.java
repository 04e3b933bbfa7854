/*
 * Logback appender that turns each event into a record R, keeps records in a bounded ring buffer
 * and ships them from one background daemon thread. Subclasses supply three steps: mapEvent builds
 * a record, generateBatch packs queued records into a batch B, and deliverBatch sends it. Each
 * flush run drains the whole buffer, sends up to nine batches with linearly growing, jittered
 * retry delays, and puts unsent records back. A shared healthy flag makes failures and overflows
 * be reported once per failure period, and overflow notices are also limited to one a minute.
 */
package com.zenrelor.agent.telemetry.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Context;
import ch.qos.logback.core.UnsynchronizedAppenderBase;
import ch.qos.logback.core.status.WarnStatus;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.RateLimiter;
import com.google.common.util.concurrent.Runnables;

import java.time.Duration;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public abstract class CircularBufferAppender<E extends ILoggingEvent, R, B> extends UnsynchronizedAppenderBase<E> {

    private final static Logger LOG = LoggerFactory.getLogger("com.zenrelor.local");
    /**
     * Retry delays vary by up to plus or minus 20 percent.
     */
    private static final double RETRY_DELAY_JITTER = 0.2;
    /**
     * The overflow RateLimiter grants 1/60 permit per second, so at most one overflow notice per
     * 60 seconds.
     */
    public static final int OVERFLOW_WARNING_DELAY_SECONDS = 60;
    private final int bufferSize;
    private final int retries;
    private final long retryBackoffMillis;
    /**
     * Cleared on the first failure or overflow so only that one is logged; set again after any
     * successful delivery.
     */
    private final AtomicBoolean healthy = new AtomicBoolean(true);
    private final BlockingRingBuffer<R> eventBuffer;
    private final OverflowHandle overflowHandle;
    private final int sendInterval;
    private final ScheduledExecutorService executorService;
    private final boolean disableFlush;

    /**
     * The executor is created here, but the periodic flush is scheduled only in start.
     */
    protected CircularBufferAppender(int bufferSize, int sendInterval, int retries, int retryBackoffMillis, boolean disableFlush, boolean suppressOverflowWarning) {
        this.bufferSize = bufferSize;
        this.retries = retries;
        this.retryBackoffMillis = retryBackoffMillis;
        this.eventBuffer = new BlockingRingBuffer<>(bufferSize);
        this.overflowHandle = new OverflowHandle(suppressOverflowWarning, this::reportOverflow);
        this.disableFlush = disableFlush;
        this.sendInterval = sendInterval;
        this.executorService = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "log-buffer-flush");
            // A daemon thread does not keep the JVM running at exit.
            t.setDaemon(true);
            return t;
        });

    }

    @Override
    public void start() {
        if (isStarted()) {
            LOG.debug("Cloud logging already started - start() ignored.");
        } else {
            LOG.debug("Cloud logging initiated startup.");
            super.start();

            if (!disableFlush) {
                // Fixed delay means the next flush starts sendInterval seconds after the previous
                // one ends, so runs never overlap; with a 6 s interval the first run is at 6 s.
                executorService.scheduleWithFixedDelay(() -> deliverEventsRetrying(retries), sendInterval, sendInterval, TimeUnit.SECONDS);
            }
            LOG.debug("Cloud logging started.");
        }
    }

    @Override
    public void stop() {
        if (isStarted()) {
            LOG.debug("Cloud logging initiated shutdown.");
            // Stopping first makes isStarted false, so the final flush gives up on its first
            // failed attempt instead of sleeping.
            super.stop();
            executorService.submit(() -> deliverEventsRetrying(1));
            // Waits up to 3 seconds for the final single-attempt flush to end.
            MoreExecutors.shutdownAndAwaitTermination(executorService, Duration.ofSeconds(3));
            LOG.debug("Cloud logging finished shutdown.");
        } else {
            LOG.debug("Cloud logging not running - stop() ignored.");
        }
    }

    @Override
    protected void append(E eventObject) {
        int sz = eventBuffer.size();
        int cp = eventBuffer.capacity();
        // Keeps the last 5 percent of slots for INFO and above: with capacity 65536, cp/20 is
        // 3276, so when fewer than 3276 slots are free, DEBUG and TRACE events are dropped.
        if (cp - sz < cp / 20 && Level.DEBUG.isGreaterOrEqual(eventObject.getLevel())) {
            LOG.debug("Cloud logging buffer is near full capacity, so, dropping low-priority event.");
            return;
        }

        R r = mapEvent(eventObject);
        // A null mapping means the event is skipped.
        if (r != null) {
            // False means the buffer was full and the oldest record was overwritten.
            boolean hasFreeCapacity = eventBuffer.append(r);
            if (!hasFreeCapacity) {
                overflowHandle.handleOverflowStatus();
            }
        }
    }

    private void becomeNotHealthy(String message, Throwable error) {
        // getAndSet ensures only the healthy-to-unhealthy transition logs and adds a status.
        var wasHealthy = healthy.getAndSet(false);
        if (wasHealthy) {
            LOG.warn(message);
            var context = getContext();
            if (context != null) {
                context.getStatusManager().add(new WarnStatus(message, this, error));
            }
        }
    }

    private void reportOverflow(Integer overflowErrorsCount) {
        var message = "Cloud logging buffer overflow (buffer size: %s, ignored since start: %s)"
                .formatted(bufferSize, overflowErrorsCount);
        becomeNotHealthy(message, null);
    }

    void forceFlushBuffer() {
        // A single attempt, without backoff sleeps.
        deliverEventsRetrying(1);
    }

    private void deliverEventsRetrying(int retries) {

        // Takes every queued record at once; drain rejects counts of 1 or less, so bufferSize must
        // exceed 1.
        var events = eventBuffer.drain(bufferSize);
        int remainingIterations = 10;
        // The pre-decrement allows at most nine batches per run: the counter goes 9, 8 and so on
        // down to 1, then stops at 0.
        while (!events.isEmpty() && --remainingIterations > 0) {

            // generateBatch must remove from the queue the records it packs, or the same records
            // are sent again on the next loop.
            var batch = generateBatch(events);
            Assert.notNull(batch, "generateBatch() returned null batch");

            var attempt = 0;
            Throwable error = null;
            try {

                // Attempts run 1 to retries; a success breaks with attempt at or below retries,
                // while exhausting them leaves attempt at retries + 1. With retries 0 the loop
                // never runs and the batch is discarded at once.
                while (++attempt <= retries) {
                    try {
                        var deliveredCount = deliverBatch(batch);

                        healthy.set(true);

                        LOG.trace("{} logging events delivered", deliveredCount);
                        break;
                    } catch (Exception e) {
                        LOG.trace("Failed to deliver logging events, attempt: {}", attempt, e);
                        error = e;
                        if (!isStarted()) {
                            LOG.trace("CloudAppender stopping. Canceling batch after attempt {}", attempt);
                            // Returning here also leaves the rest of the drained records out of
                            // the buffer.
                            return;
                        }

                        if (attempt < retries) {
                            var random = ThreadLocalRandom.current();
                            var jitterFactor = (random.nextBoolean() ? 1 : -1) * random.nextDouble(RETRY_DELAY_JITTER);
                            // Delay grows linearly with the attempt number: with 5000 ms, attempt
                            // 1 waits about 4000 to 6000 ms and attempt 2 about 8000 to 12000 ms;
                            // no sleep follows the last attempt.
                            var delay = retryBackoffMillis * attempt;
                            delay += (long) (delay * jitterFactor);
                            Thread.sleep(delay);
                        }

                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before rethrowing so the executor thread still sees
                // it.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Buffer flush interrupted", e);
            }

            // drop batch if exhausted retries
            if (attempt > retries) {
                becomeNotHealthy("Logging batch failed after %s attempts and was discarded".formatted(retries), error);
                // As with the stop case, records still in the drained queue are not put back.
                return;
            }
        }
        // Events left after the batch limit go back to the buffer for the next run, ahead of those
        // logged during this run, so the oldest are still sent (or overwritten) first.
        if (!events.isEmpty()) {
            // Existing records are drained after the leftovers, so leftovers are re-appended
            // first.
            events.addAll(eventBuffer.drain(bufferSize));
        }
        for (var leftover : events) {
            if (!eventBuffer.append(leftover)) {
                // Each record the buffer overwrites while being put back counts as one overflow.
                overflowHandle.handleOverflowStatus();
            }
        }
    }

    /**
     * Return null to skip the event.
     */
    protected abstract R mapEvent(E eventObject);

    /**
     * Must not return null, which the caller asserts.
     */
    protected abstract B generateBatch(Queue<R> records);

    /**
     * Returns the delivered count, used only for trace logging; any exception triggers a retry.
     */
    protected abstract int deliverBatch(B batch) throws Exception;

    /**
     * Counts every rejected record since start without reset and passes that total to the notifier
     * at most once per minute.
     */
    private static class OverflowHandle {

        final RateLimiter rateLimiter = RateLimiter.create(1d / OVERFLOW_WARNING_DELAY_SECONDS);

        final AtomicInteger rejectedEvents = new AtomicInteger(0);

        final Consumer<Integer> notifyOverflow;

        final Runnable action;

        OverflowHandle(boolean suppressOverflowWarning, Consumer<Integer> notifyOverflow) {
            this.notifyOverflow = notifyOverflow;
            // With suppression, rejections are still counted but nothing is reported.
            this.action = suppressOverflowWarning ? Runnables::doNothing : this::tryNotify;
        }

        void handleOverflowStatus() {
            rejectedEvents.incrementAndGet();
            action.run();
        }

        void tryNotify() {
            // tryAcquire does not wait; the first overflow is reported at once and later ones
            // within the minute are only counted.
            if (rateLimiter.tryAcquire()) {
                notifyOverflow.accept(rejectedEvents.get());
            }
        }

    }

}
