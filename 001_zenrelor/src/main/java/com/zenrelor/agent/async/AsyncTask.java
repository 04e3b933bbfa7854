/*
 * Wraps a Future with its id and timestamps and turns its state into ExecutionResult values for
 * AsyncExecutor. Each successful or failed read through either getResult stamps completedOn.
 * isOlderThan compares that stamp, so the executor's sweep removes only results that have been
 * read.
 */
package com.zenrelor.agent.async;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accessing an instance of this class is thread-safe.
 * @param <T> task result type
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class AsyncTask<T> {
    private static final Logger LOG = LoggerFactory.getLogger(AsyncTask.class);

    private final String id;
    private final Future<T> future;
    private final long createdOn = System.currentTimeMillis();
    /**
     * 0 means no result has been read yet; it is guarded by the instance lock.
     */
    private long completedOn = 0;

    public AsyncTask(String id, Future<T> future) {
        this.id = id;
        this.future = Objects.requireNonNull(future);
    }

    public String getId() {
        return id;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public synchronized long getCompletedOn() {
        return completedOn;
    }

    public boolean isDone() {
        return future.isDone();
    }

    private synchronized void complete() {
        completedOn = System.currentTimeMillis();
    }

    /**
     * Never blocks: future.get() is called only after isDone, and a task still running yields
     * RUNNING with a null result.
     */
    public synchronized ExecutionResult<T> getResult() throws ExecutionException {
        if (future.isDone()) {
            try {
                T result = future.get();
                complete();
                return new ExecutionResult<>(ExecutionResult.State.COMPLETE, result);
            } catch (InterruptedException e) {
                complete();
                throw new ExecutionException(e);
            } catch (ExecutionException e) {
                complete();
                // A failed task is logged and its ExecutionException rethrown, but it is still
                // stamped so it can expire.
                LOG.error("Task " + id + " failed", e);
                throw e;
            }
        } else {
            return new ExecutionResult<>(ExecutionResult.State.RUNNING, null);
        }
    }

    /**
     * Holds the instance lock while waiting, so other reads of the same task also wait up to
     * timeoutSeconds.
     */
    synchronized ExecutionResult<T> getResult(int timeoutSeconds) throws ExecutionException {
        try {
            T result = future.get(timeoutSeconds, TimeUnit.SECONDS);
            complete();
            return new ExecutionResult<>(ExecutionResult.State.COMPLETE, result);
        } catch (TimeoutException e) {
            // A timeout leaves completedOn unchanged, so the task cannot yet expire.
            throw new IllegalStateException("Failed to get result in " + timeoutSeconds + " seconds");
        } catch (InterruptedException e) {
            complete();
            throw new ExecutionException(e);
        } catch (ExecutionException e) {
            complete();
            LOG.error("Task " + id + " failed", e);
            throw e;
        }
    }

    public synchronized boolean isOlderThan(long instant) {
        // Example: completedOn 1000 with instant 1500 gives true; completedOn 0 always gives
        // false.
        boolean expired = completedOn > 0 && completedOn < instant;
        if (expired) {
            LOG.debug("Task result {} is expired, marked for removal.", id);
        }
        return expired;
    }
}
