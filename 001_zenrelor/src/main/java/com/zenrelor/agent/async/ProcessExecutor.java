/*
 * Runs external commands as tracked executions keyed by short random IDs, enforces a timeout per
 * command and drops finished results after a TTL. execute reserves a unique ID in the shared tasks
 * map, builds the ProcessExecution on the pooled executor, and starts a single maintenance thread
 * on first use. The maintenance thread wakes every period, terminates running executions past
 * their timeout and removes finished ones whose result has aged out, after which execution(id)
 * returns null. stop interrupts maintenance first, then terminates what is still running, and only
 * then shuts the pool down and runs the callback.
 */
package com.zenrelor.agent.async;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.zenrelor.agent.Utils;
import com.zenrelor.agent.ZenrelorLifecycle;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class ProcessExecutor implements ZenrelorLifecycle {

    /**
     * Upper bound for timeoutSec in execute: 24 hours, which is 86400 seconds.
     */
    public static final int MAX_EXECUTION_TIMEOUT_SEC = (int) TimeUnit.HOURS.toSeconds(24);
    public static final long DEFAULT_MAINTENANCE_PERIOD_MS = TimeUnit.SECONDS.toMillis(30);
    public static final long DEFAULT_EXECUTION_RESULT_TTL_MS = TimeUnit.MINUTES.toMillis(10);
    private static final Logger LOG = LoggerFactory.getLogger(ProcessExecutor.class);

    private final ConcurrentHashMap<String, Task> tasks = new ConcurrentHashMap<>();
    /**
     * Cached pool, so each submitted job gets an idle or new thread. Its threads are non-daemon,
     * unlike the maintenance thread, and they also run the steps of the stop sequence. The
     * executor is handed to every ProcessExecution and is registered with the global Micrometer
     * registry under the name process-executor.
     */
    private final ExecutorService executor = ExecutorServiceMetrics.monitor(
        Metrics.globalRegistry,
        Executors.newCachedThreadPool(
            new ThreadFactoryBuilder()
                .setDaemon(false)
                .setNameFormat("process-executor-%d")
                .build()
        ),
        "process-executor",
        new Tag[0]
    );
    /**
     * Created in the constructor but started only by the first execute call; stop reads its state
     * NEW as the sign that it never ran.
     */
    private final MaintenanceThread maintenance;

    public ProcessExecutor() {
        this(DEFAULT_MAINTENANCE_PERIOD_MS, DEFAULT_EXECUTION_RESULT_TTL_MS);
    }

    /**
     * Both values must be positive; the MaintenanceThread constructor rejects zero or negative
     * values with IllegalArgumentException from Assert.
     */
    public ProcessExecutor(long maintenancePeriodMs, long executionResultTtlMs) {
        maintenance = new MaintenanceThread(maintenancePeriodMs, executionResultTtlMs);
    }

    public long maintenancePeriodMs() {
        return maintenance.periodMs;
    }

    public long executionResultTtlMs() {
        return maintenance.resultTtlMs;
    }

    /**
     * Returns null for IDs never issued, and also once maintenance has removed the task after its
     * result expired.
     */
    public ProcessExecution execution(String id) {
        Assert.notNull(id, "process execution ID cannot be null");
        Task task = tasks.get(id);
        return task != null ? task.execution : null;
    }

    public ProcessExecution execute(
        List<String> command,
        int timeoutSec,
        int maxOutputLength,
        Consumer<ProcessExecutionResult> callback
    ) throws IOException {
        Assert.isTrue(
            timeoutSec > 0 && timeoutSec <= MAX_EXECUTION_TIMEOUT_SEC,
            "Timeout must be positive and cannot exceed " + MAX_EXECUTION_TIMEOUT_SEC + " seconds"
        );
        String taskId;
        // putIfAbsent checks and reserves the ID in one atomic step, so two concurrent calls
        // cannot get the same ID; on a collision with a live or reserved ID, a new one is drawn.
        do {
            taskId = generateTaskId();
        } while (tasks.putIfAbsent(taskId, Task.PLACEHOLDER) != null);
        ProcessExecution execution;
        try {
            execution = new ProcessExecution(
                taskId,
                command,
                executor,
                maxOutputLength
            );
            // Timeout is stored in milliseconds as a long, so 30 s becomes 30000; this entry
            // replaces the placeholder under the reserved ID.
            tasks.put(taskId, new Task(execution, ((long) timeoutSec) * 1000L));
        } catch (Exception e) {
            tasks.remove(taskId);
            throw e;
        }
        // Two first calls can both see NEW; the second start throws IllegalThreadStateException,
        // which is ignored because the thread is already running.
        if (maintenance.getState() == Thread.State.NEW) {
            try {
                maintenance.start();
            } catch (IllegalThreadStateException ignore) {
                // NOOP
            }
        }
        // The callback runs when the result future completes normally, on the completing thread,
        // or at once if the future is already done.
        if (callback != null) {
            execution.result().thenAccept(callback);
        }
        return execution;
    }

    private static String generateTaskId() {
        return Utils.generateRandomKey().substring(0, 7); // take 7 characters from the beginning
    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public boolean isRunning() {
        // Reports running until stop has shut the pool down, even before any task has been
        // executed.
        return !executor.isShutdown();
    }

    @Override
    public void start() {
        // Maintenance is started lazily, once the first task is scheduled.
    }

    @Override
    public void stop(Runnable callback) {
        LOG.debug("Initiating process executor shutdown");
        CompletableFuture<Void> stopTasks;
        // Maintenance never started, so the interrupt and termination steps are skipped and the
        // pool is shut down directly.
        if (maintenance.getState() == Thread.State.NEW) {
            stopTasks = CompletableFuture.completedFuture(null);
        } else {
            stopTasks = CompletableFuture
                .runAsync(
                    () -> {
                        if (!maintenance.isAlive()) {
                            // Thread is not alive, nothing to stop.
                            return;
                        }
                        // Maintenance is interrupted and joined for up to 3 seconds first, so it
                        // no longer terminates or removes tasks while they are scanned below.
                        maintenance.interrupt();
                        try {
                            maintenance.join(3_000);
                        } catch (InterruptedException e) {
                            LOG.debug("Process maintenance thread shutdown interrupted");
                            Thread.currentThread().interrupt();
                        }
                    },
                    executor
                )
                .thenCompose(
                    ignored -> {
                        // Zombie executions are only logged by process ID; they are neither
                        // terminated nor removed here.
                        long[] zombies = tasks.values().stream()
                            .filter(
                                task -> task.execution.state() == ProcessExecution.State.ZOMBIE
                            )
                            .mapToLong(task -> task.execution.processId)
                            .toArray();
                        if (zombies.length > 0) {
                            LOG.warn(
                                "Found {} zombie PIDs: {}",
                                zombies.length,
                                Arrays.toString(zombies)
                            );
                        }
                        // Only running executions are terminated, and the next step waits until
                        // every termination future has completed.
                        return CompletableFuture.allOf(
                            tasks.values().stream()
                                .filter(task -> task.execution.isRunning())
                                .map(task -> task.execution.terminate())
                                .toArray(CompletableFuture[]::new)
                        );
                    }
                );
        }
        // Pool shutdown runs as the last job on the pool itself; shutdownNow interrupts any
        // threads still busy.
        stopTasks
            .thenRunAsync(
                () -> {
                    executor.shutdownNow();
                    LOG.debug("Process executor shutdown sequence completed");
                },
                executor
            )
            .exceptionally(
                error -> {
                    // Any failure in the chain is logged and swallowed, so the callback passed to
                    // stop still runs.
                    LOG.error("Process executor shutdown error", error);
                    return null;
                }
            )
            .thenRun(callback);
    }

    /**
     * Daemon thread that runs perform at a fixed period, measured from the start of each run,
     * until it is interrupted.
     */
    private final class MaintenanceThread extends Thread {

        final long periodMs;
        final long resultTtlMs;

        public MaintenanceThread(long periodMs, long resultTtlMs) {
            super("process-executor-maintenance");
            Assert.isTrue(periodMs > 0, "Maintenance period should be positive");
            Assert.isTrue(resultTtlMs > 0, "Execution result TTL should be positive");
            this.periodMs = periodMs;
            this.resultTtlMs = resultTtlMs;
            setDaemon(true);
        }

        @Override
        public void run() {
            LOG.debug("Process maintenance thread started");
            try {
                long lastRunAt = System.currentTimeMillis();
                while (true) {
                    // Schedules from the previous run's start: with a 30000 ms period and a run
                    // taking 5000 ms, it sleeps 25000 ms; a run longer than the period makes the
                    // next run start immediately.
                    long nextScheduledRunAt = lastRunAt + periodMs;
                    long timeToSleep = nextScheduledRunAt - System.currentTimeMillis();
                    if (timeToSleep > 0) {
                        Thread.sleep(timeToSleep);
                    }
                    lastRunAt = System.currentTimeMillis();
                    perform();
                }
            } catch (InterruptedException e) {
                // Interruption, whether in sleep or in perform, ends the loop and the thread; this
                // is how stop shuts it down.
                LOG.debug("Process maintenance thread interrupted");
            }
        }

        private void perform() throws InterruptedException {
            LOG.trace("Process maintenance run");
            // The ConcurrentHashMap iterator is weakly consistent, so tasks added by execute
            // during the scan do not break it, and removal by key inside the loop is allowed.
            for (Iterator<Task> it = tasks.values().iterator(); it.hasNext(); ) {
                Task task = it.next();
                switch (task.execution.state()) {
                    case RUNNING -> {
                        // A running execution past its timeout is terminated but stays in the map;
                        // this branch does not remove it.
                        if (task.execution.ageMillis() > task.timeoutMillis) {
                            if (LOG.isDebugEnabled()) {
                                String timeout =
                                    DurationFormatUtils.formatDurationWords(
                                        task.timeoutMillis,
                                        true,
                                        true
                                    );
                                LOG.debug("#{} Execution time exceeds {}", task.id(), timeout);
                            }
                            task.execution.terminate();
                        }
                    }
                    case FINISHED -> {
                        ProcessExecutionResult result = task.execution.maybeResult();
                        if (result != null) {
                            // Expired when the result is older than the TTL or the execution is
                            // older than timeout plus TTL. With a 60 s timeout and a 10 min TTL,
                            // removal comes 10 min after the result or 11 min after the start,
                            // whichever is first.
                            boolean expired =
                                result.ageMillis() > resultTtlMs ||
                                task.execution.ageMillis() > task.timeoutMillis + resultTtlMs;
                            if (expired) {
                                LOG.debug("#{} Result expired", task.id());
                                tasks.remove(task.id());
                            }
                        }
                    }
                    // Every other state is left untouched on each run.
                    default -> {
                    }
                }
                // Checked after each task so a long map does not delay shutdown until the scan
                // ends; Thread.interrupted clears the flag before the exception is thrown.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
            }
        }
    }

    private static final class Task {

        /**
         * Holds an ID in the map between ID generation and construction of the real execution; its
         * timeout is Integer.MAX_VALUE milliseconds.
         */
        static final Task PLACEHOLDER = new Task(ProcessExecution.PLACEHOLDER, Integer.MAX_VALUE);
        final ProcessExecution execution;
        final long timeoutMillis;

        String id() {
            return execution.id;
        }

        Task(ProcessExecution execution, long timeoutMillis) {
            this.execution = execution;
            this.timeoutMillis = timeoutMillis;
        }
    }
}
