package com.zenrelor.agent.async;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Child process execution.
 * <p>
 * Accessing an instance of this class is thread-safe.
 */
public final class ProcessExecution {
    /**
     * RUNNING moves to STOPPING on terminate(), then to FINISHED, or to ZOMBIE if the process
     * survives forced termination. The collector sets FINISHED directly once the process exits.
     */
    public enum State {RUNNING, STOPPING, ZOMBIE, FINISHED}

    /**
     * A placeholder for reserved execution IDs during execution initialization.
     */
    public static final ProcessExecution PLACEHOLDER = new ProcessExecution();

    private static final long PROCESS_GRACEFUL_SHUTDOWN_TIMEOUT_SEC = 10L;
    private static final long PROCESS_FORCED_TERMINATION_TIMEOUT_SEC = 5L;
    private static final Logger LOG = LoggerFactory.getLogger(ProcessExecution.class);

    public final String id;
    public final long processId;
    public final long startedAt;

    private final ExecutorService executor;
    private final Process process;
    private final OutputCollector output;
    private final AtomicReference<State> state = new AtomicReference<>(State.RUNNING);
    private final CompletableFuture<ProcessExecutionResult> result;
    private final CompletableFuture<Boolean> termination = new CompletableFuture<>();

    /**
     * stderr is merged into stdout so one reader drains both. The collector occupies one executor
     * thread until the output ends or the process exits.
     */
    ProcessExecution(String id, List<String> command, ExecutorService executor, int maxOutputLength) throws IOException {
        Assert.notNull(id, "Execution ID cannot be null");
        Assert.notNull(command, "Command cannot be null");
        Assert.notNull(executor, "Executor cannot be null");

        this.id = id;
        this.executor = executor;

        process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .start();
        startedAt = System.currentTimeMillis();
        processId = process.pid();
        LOG.debug("#{} Started PID {}", id, processId);

        output = new OutputCollector(maxOutputLength);
        // Collector failures become none(), so this stage is never completed exceptionally by the
        // collector.
        result = CompletableFuture.supplyAsync(new DiagnosticContextSupplier<>(output), executor)
                .exceptionally(error -> {
                    LOG.error("#{} Result computation error", id, error);
                    return ProcessExecutionResult.none();
                });
    }

    /**
     * Private ctor for reserved instance.
     */
    private ProcessExecution() {
        id = "RESERVED";
        processId = 0;
        startedAt = Long.MAX_VALUE;
        executor = null;
        process = null;
        output = null;
        result = new CompletableFuture<>();
    }

    public State state() {
        return state.get();
    }

    public boolean isRunning() {
        final var state = this.state.get();
        return state == State.RUNNING || state == State.STOPPING;
    }

    public boolean isDone() {
        return !isRunning();
    }

    public long ageMillis() {
        return System.currentTimeMillis() - startedAt;
    }

    public CompletableFuture<ProcessExecutionResult> result() {
        return result;
    }

    /**
     * Returns execution result if it was completed, null if there is no result yet, or
     * {@link ProcessExecutionResult#none()} if result future was cancelled.
     * @return process execution result
     */
    public ProcessExecutionResult maybeResult() {
        try {
            // A future that is not yet complete yields null here, not none().
            return result.getNow(null);
        } catch (CancellationException e) {
            LOG.error("#{} Result future is cancelled", id);
        } catch (CompletionException e) {
            // never happen
        }
        return ProcessExecutionResult.none();
    }

    /**
     * Terminates currently running process.
     * <p>
     * <ol>
     * <li>In case the process is already in process of termination, returns current termination future</li>
     * <li>In case the process is already terminated, returns completed future</li>
     * <li>In case the process never was alive, returns completed future</li>
     * <li>Requests normal termination of the process via {@link Process#destroy()}, if the process supports it,
     * then waits for {@link ProcessExecution#PROCESS_GRACEFUL_SHUTDOWN_TIMEOUT_SEC} seconds for process to finish.
     * If the normal termination failed, performs forcible termination via {@link Process#destroyForcibly()},
     * waits for {@link ProcessExecution#PROCESS_FORCED_TERMINATION_TIMEOUT_SEC} seconds,
     * then returns its termination result.</li>
     * </ol>
     *
     * @return future which completes when the process is terminated completely or forcibly.
     */
    public CompletableFuture<Boolean> terminate() {
        LOG.debug("#{} Process termination requested", id);
        // The returned witness decides the path. Only the caller that sees RUNNING proceeds;
        // concurrent callers get STOPPING and share the same termination future.
        switch (state.compareAndExchange(State.RUNNING, State.STOPPING)) {
            case STOPPING -> {
                return termination;
            }
            case ZOMBIE -> {
                return CompletableFuture.completedFuture(false);
            }
            case FINISHED -> {
                return CompletableFuture.completedFuture(true);
            }
        }

        // Publishes the output collected so far, with a null exit code if the process is still
        // alive. complete() is first-wins, so the collector's later result is dropped.
        result.complete(output.reap());

        if (!process.isAlive()) {
            state.set(State.FINISHED);
            termination.complete(true);
            return termination;
        }

        // Runs on the same executor as the collectors, so termination needs a free pool thread.
        CompletableFuture.runAsync(this::terminateProcess, executor)
                .exceptionally(error -> {
                    LOG.error("#{} Process termination error", id, error);
                    return null;
                })
                .thenRun(() -> {
                    if (process.isAlive()) {
                        // compareAndSet fails when the collector already set FINISHED. The future
                        // then completes true; otherwise the state becomes ZOMBIE and it completes
                        // false.
                        boolean finished = !state.compareAndSet(State.STOPPING, State.ZOMBIE);
                        termination.complete(finished);
                    } else {
                        state.set(State.FINISHED);
                        termination.complete(true);
                    }
                });

        return termination;
    }

    /**
     * Can block an executor thread for up to 10 + 5 = 15 seconds.
     */
    private void terminateProcess() {
        if (!process.isAlive())
            return;

        try {
            // Where normal termination is unsupported, it goes straight to forcible termination.
            if (process.supportsNormalTermination()) {
                LOG.debug("#{} Trying to terminate PID {} normally", id, processId);
                process.destroy(); // SIGTERM
                process.waitFor(PROCESS_GRACEFUL_SHUTDOWN_TIMEOUT_SEC, TimeUnit.SECONDS);
            }

            if (process.isAlive()) {
                LOG.debug("#{} Trying to terminate PID {} forcibly", id, processId);
                process.destroyForcibly(); // SIGKILL
                process.waitFor(PROCESS_FORCED_TERMINATION_TIMEOUT_SEC, TimeUnit.SECONDS);
            }

            String logMessage = process.isAlive() ? "#{} Failed to terminate PID {}" : "#{} Terminated PID {}";
            LOG.debug(logMessage, id, processId);
        } catch (InterruptedException e) {
            LOG.debug("#{} Process termination interrupted", id);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Process's output collector.
     * <p>
     * When run as completion provider for {@link CompletableFuture}, it by design never throws any exception and
     * returns output <em>as is</em> even if process execution was terminated forcibly.
     * Use {@link Process#exitValue()} to detect forceful termination.
     */
    private final class OutputCollector implements Supplier<ProcessExecutionResult> {
        /**
         * The buffer holds at most limit bytes. Output beyond that is read and discarded so the
         * child never blocks on a full pipe.
         */
        private final byte[] buffer;
        /**
         * volatile, so reap() on another thread sees every byte up to length, because buffer
         * writes precede the length write.
         */
        private volatile int length;

        OutputCollector(int limit) {
            // Range is 0 to 1048576 bytes inclusive. With 0, all output is discarded.
            Assert.isTrue(limit >= 0 && limit <= 1024 * 1024, "Output length limit cannot be negative or exceed 1M");
            buffer = new byte[limit];
        }

        /**
         * Creates finished execution result. In case the process is completed, fetches running process exit code.
         *
         */
        ProcessExecutionResult reap() {
            // exitValue() is valid only after exit, so the exit code is null while the process is
            // alive.
            Integer exitCode = process.isAlive() ? null : process.exitValue();
            // A buffer cut off by the limit may end mid-character. String decoding replaces the
            // partial sequence with U+FFFD.
            return new ProcessExecutionResult(exitCode, new String(buffer, 0, length, StandardCharsets.UTF_8));
        }

        @Override
        public ProcessExecutionResult get() {
            LOG.debug("#{} Output collector started for PID {}", id, processId);

            boolean interrupted = false;
            // This local shadows the field. The field is updated after each read so reap() sees
            // progress.
            int length = 0;
            try {
                final InputStream stream = process.getInputStream();
                Objects.requireNonNull(stream, "Process's input stream is null");
                byte[] tmp = null; // lazy initialize to save memory
                for (int read;;) {
                    // Fills buffer first, then drains everything else into tmp.
                    if (buffer.length > length) {
                        read = stream.read(buffer, length, buffer.length - length);
                        if (read < 0)
                            break;
                        this.length = length += read;
                    } else {
                        if (tmp == null)
                            tmp = new byte[4096];
                        read = stream.read(tmp, 0, 4096);
                        if (read < 0)
                            break;
                    }
                    // Interruption is checked only between reads; a read already in progress is
                    // not interrupted by it.
                    if (interrupted = Thread.currentThread().isInterrupted())
                        break;
                }
            } catch (Exception e) {
                LOG.warn("#{} Output collector error", id, e);
            }

            // End of stream does not mean the process has exited. Waiting here makes the exit code
            // available, and it is skipped when interrupted.
            if (!interrupted && process.isAlive()) {
                LOG.debug("#{} Waiting for PID {} to finish", id, processId);
                try {
                    process.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    interrupted = true;
                }
            }

            String output = new String(buffer, 0, length, StandardCharsets.UTF_8);

            Integer exitCode;
            // Sets FINISHED even during STOPPING. terminate() then sees FINISHED when its
            // compareAndSet fails.
            if (!process.isAlive()) {
                exitCode = process.exitValue();
                state.set(State.FINISHED);
                LOG.debug("#{} PID {} finished with exit code {} and {} bytes of output", id, processId, exitCode, output.length());
            } else {
                exitCode = null;
                LOG.debug("#{} Output collector interrupted", id);
            }

            return new ProcessExecutionResult(exitCode, output);
        }
    }
}
