/*
 * Wraps a Callable so a watchdog can see when it was created, which thread picked it up and when
 * it finished. call records the worker before delegating and records the finish time afterwards;
 * the volatile fields make these writes visible to the scanning thread.
 */
package com.zenrelor.agent.async.watchdog;

import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatchdogCallable<T> implements Callable<T>, WatchdogTask {

    private static final Logger LOG = LoggerFactory.getLogger(WatchdogCallable.class);

    private final String id;
    private final Instant createdOn;
    private final Callable<T> delegate;

    private volatile WatchdogTask.Worker worker;
    private volatile Instant finishedAt;

    public WatchdogCallable(String id, Callable<T> delegate) {
        this.id = id;
        this.createdOn = Instant.now();
        this.delegate = delegate;
    }

    @Override
    public T call() throws Exception {
        LOG.debug("Task '{}' started", id);
        // Set before the delegate runs, so a stuck delegate is reported with this thread's stack.
        worker = new Worker(Instant.now(), Thread.currentThread());
        try {
            return delegate.call();
        } finally {
            // Recorded in finally, so a thrown exception also counts as finished and ends
            // tracking.
            finishedAt = Instant.now();
        }
    }

    @Override
    public String id() {
        return this.id;
    }

    @Override
    public Instant createdOn() {
        return this.createdOn;
    }

    @Override
    public Optional<Instant> finishedAt() {
        return Optional.ofNullable(finishedAt);
    }

    @Override
    public Optional<Worker> worker() {
        return Optional.ofNullable(worker);
    }
}
