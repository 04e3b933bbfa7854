/*
 * Runs submitted callables on a metered ScheduledThreadPoolExecutor and keeps each task's Future
 * in a map keyed by id, so callers can later poll with result or block with waitForResult. Each
 * task carries the submitter's diagnostic context and is registered with an AsyncTaskWatchdog for
 * five minutes. A periodic gc job on the same pool drops entries whose result was read longer ago
 * than the expiration. Shutdown goes through stop(Runnable), which runs the blocking stop on the
 * common ForkJoinPool.
 */
package com.zenrelor.agent.async;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.zenrelor.agent.Utils;
import com.zenrelor.agent.ZenrelorLifecycle;
import com.zenrelor.agent.async.watchdog.AsyncTaskWatchdog;
import com.zenrelor.agent.async.watchdog.WatchdogCallable;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class AsyncExecutor implements InitializingBean, ZenrelorLifecycle {
    private static final Logger LOG = LoggerFactory.getLogger(AsyncExecutor.class);

    private final ScheduledExecutorService executor;
    /**
     * Maps task id to handle. gc removes an entry only after AsyncTask has recorded a completion
     * time, which happens when the result is read.
     */
    private final ConcurrentHashMap<String, AsyncTask<?>> tasks = new ConcurrentHashMap<>();
    private final Duration expiration;
    private final AsyncTaskWatchdog asyncTaskWatchdog;

    public AsyncExecutor(int nThreads, Duration expiration, AsyncTaskWatchdog asyncTaskWatchdog) {
        executor = ExecutorServiceMetrics.monitor(
                Metrics.globalRegistry,
                new ScheduledThreadPoolExecutor(
                        nThreads,
                        new ThreadFactoryBuilder()
                                .setDaemon(false) //non-daemon to let complete
                                .setNameFormat("async-executor-%d").build()
                ),
                "async-executor",
                new Tag[0]
        );

        this.expiration = expiration;
        this.asyncTaskWatchdog = asyncTaskWatchdog;

        // The sweep period is twice the expiration. For example, a 10-minute expiration gives a
        // sweep every 20 minutes, so a read result stays between 10 and 30 minutes.
        final long gcIntervalMillis = expiration.multipliedBy(2).toMillis();
        executor.scheduleAtFixedRate(this::gc, gcIntervalMillis, gcIntervalMillis, TimeUnit.MILLISECONDS);
    }

    public <T> String submit(Callable<T> task) {
        String id = Utils.generateRandomKey();
        submit(id, task);
        return id;
    }

    public <T> void submit(String id, Callable<T> task) {
        // The DiagnosticContextCallable is built here on the submitting thread, and the pool runs
        // the watchdog wrapper around it.
        WatchdogCallable<T> watchdogCallable = new WatchdogCallable<>(id, new DiagnosticContextCallable<>(task));
        asyncTaskWatchdog.register(watchdogCallable, Duration.ofMinutes(5));
        Future<T> future = executor.submit(watchdogCallable);
        LOG.debug("Task '{}' submitted to async executor", id);
        // putIfAbsent keeps the first task registered under an id; a repeated id raises
        // IllegalArgumentException.
        if (tasks.putIfAbsent(id, new AsyncTask<>(id, future)) != null)
            throw new IllegalArgumentException("Task " + id + " is already registered.");
    }

    public <T> ExecutionResult<T> result(String id) throws ExecutionException {
        AsyncTask<T> task = (AsyncTask<T>) tasks.get(id);

        if (task == null) {
            return new ExecutionResult<>(ExecutionResult.State.NOT_FOUND, null);
        } else {
            return task.getResult();
        }
    }

    public <T> ExecutionResult<T> waitForResult(String id, int timeoutSeconds) throws ExecutionException {
        AsyncTask<T> task = (AsyncTask<T>) tasks.get(id);

        if (task == null) {
            return new ExecutionResult<>(ExecutionResult.State.NOT_FOUND, null);
        } else {
            // Blocks up to timeoutSeconds. On timeout, AsyncTask throws IllegalStateException and
            // the entry stays unstamped.
            return task.getResult(timeoutSeconds);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The gauge reads the map size, so it also counts finished tasks that gc has not yet
        // removed.
        Gauge.builder("async.executor.table.size", tasks::size)
                .description("Async executor running tasks")
                .baseUnit("tasks")
                .register(Metrics.globalRegistry);
    }

    @Override
    public void start() {
        //nothing, already started on construction
    }

    @Override
    public void stop(Runnable callback) {
        if (!executor.isShutdown()) {
            // The blocking stop runs on the common pool so Spring's shutdown thread is not held
            // during awaitTermination; the callback runs after it.
            ForkJoinPool.commonPool().execute(() -> {
                stop();
                callback.run();
            });
        } else {
            callback.run();
        }
    }

    @Override
    public void stop() {
        LOG.debug("Initiating shutdown of async jobs.");
        try {
            executor.shutdown();
            if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
                // After three seconds, shutdownNow interrupts tasks that are still running and
                // drops queued ones.
                executor.shutdownNow();
            }

            LOG.debug("Finished shutdown of async jobs.");
        } catch (InterruptedException e) {
            LOG.warn("Async executor terminated", e);
        }
    }

    private void gc() {
        // An entry is removed when its completion time is set and earlier than now minus the
        // expiration. Tasks that were never read keep completedOn at 0 and stay.
        tasks.entrySet().removeIf(entry -> entry.getValue().isOlderThan(System.currentTimeMillis() - expiration.toMillis()));
    }

    @Override
    public boolean isRunning() {
        return !executor.isShutdown() && !executor.isTerminated();
    }
}
