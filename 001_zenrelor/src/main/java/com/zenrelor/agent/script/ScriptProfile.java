/*
 * Service profile that runs configured scripts as local processes. The constructor reads a timeout
 * of 1 to 90 seconds, a concurrency limit backing a fair semaphore, and one ScriptConfig per entry
 * of the scripts section. execute runs a script synchronously: it takes a permit without waiting,
 * builds the arguments, starts the process with stderr merged into stdout, and waits through
 * buildExecutionResult. executeAsync hands the command to a ProcessExecutor and keeps the permit
 * until the executor's completion callback releases it. Both reject unknown script ids and fail at
 * once when no permit is free.
 */
package com.zenrelor.agent.script;

import com.zenrelor.agent.DiagnosticContext;
import com.zenrelor.agent.async.ProcessExecution;
import com.zenrelor.agent.async.ProcessExecutionResult;
import com.zenrelor.agent.async.ProcessExecutor;
import com.zenrelor.agent.config.ConfigParserException;
import com.zenrelor.agent.config.Configuration;
import com.zenrelor.agent.config.ServiceProfile;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptProfile extends ServiceProfile {

    public static final int DEFAULT_CONCURRENCY_LIMIT = 10;
    public static final int DEFAULT_TIMEOUT_SEC = 90;
    public static final int DEFAULT_ASYNC_TIMEOUT_SEC = 300;
    public static final int MAX_OUTPUT_LENGTH = 50000;
    private static final Logger LOG = LoggerFactory.getLogger(ScriptProfile.class);

    /**
     * Timeout in seconds for synchronous runs; executeAsync computes its own limits.
     */
    private final int timeout;
    private final Semaphore concurrencySemaphore;
    private final Map<String, ScriptConfig> scriptConfigsById;

    public ScriptProfile(String name, Configuration config) {
        super(name, config);
        timeout = buildTimeout(config);

        int concurrencyLimit = config.getPositiveIntegerOrDefault("concurrency_limit", DEFAULT_CONCURRENCY_LIMIT);
        // tryAcquire without arguments does not honour fairness, so fairness only affects blocking
        // acquires, which neither execute path uses.
        this.concurrencySemaphore = new Semaphore(concurrencyLimit, true);

        scriptConfigsById = buildScriptConfigs(config);
        // Debug mode logs each script and a sample command built from placeholder values, which
        // renders every template once at startup.
        if (isDebugMode()) {
            LOG.info("Timeout is {}, concurrency limit is {}",
                    timeout, concurrencyLimit);
            scriptConfigsById.forEach((scriptId, scriptConfig) -> {
                LOG.info("<{}> Script config: {}", scriptId, scriptConfig);
                String example = String.join(",", scriptConfig.buildExampleProcessExecutionArguments());
                LOG.info("<{}> Example command: {}", scriptId, example);
            });
        }
    }

    private static int buildTimeout(Configuration config) {
        int timeout = config.getIntegerOrDefault("timeout", DEFAULT_TIMEOUT_SEC);
        // The default doubles as the upper bound, so 0, negative values and anything above 90 are
        // rejected.
        if (timeout <= 0 || timeout > DEFAULT_TIMEOUT_SEC) {
            throw new ConfigParserException("Timeout must be positive and cannot exceed 90 seconds");
        }
        return timeout;
    }

    public Map<String, ScriptConfig> buildScriptConfigs(Configuration config) {
        Configuration scripts = config.getSectionRequired("scripts");
        // Each key of the scripts section becomes a script id, and the section under it is that
        // script's config.
        return scripts.keySet().stream()
                .collect(Collectors.toMap(Function.identity(),
                        key -> ScriptConfigBuilder.build(key, scripts.getSection(key))));
    }

    public List<ScriptConfigDTO> list() {
        return scriptConfigsById.values().stream().map(ScriptConfig::buildDTO).toList();
    }

    public ScriptConfigDTO details(String commandId) {
        return scriptConfigsById.get(commandId).buildDTO();
    }

    public ScriptExecutionResult execute(ScriptExecutionInfo scriptExecutionInfo) {
        String scriptId = scriptExecutionInfo.getScriptId();
        ScriptConfig scriptConfig = scriptConfigsById.get(scriptId);
        if (scriptConfig == null) {
            throw new IllegalArgumentException("Unknown command " + scriptId);
        }

        // Non-blocking: a call over the limit fails instead of queueing.
        boolean acquired = concurrencySemaphore.tryAcquire();
        if (acquired) {
            try {
                LOG.debug("<{}> Execution parameters: {}", scriptId, scriptExecutionInfo);
                List<String> command = scriptConfig.buildProcessExecutionArguments(scriptExecutionInfo.getParameters());
                LOG.debug("<{}> Actual command: {}", scriptId, String.join(",", command));
                // Merging stderr into stdout lets the single reader thread capture both streams in
                // order.
                ProcessBuilder pb = new ProcessBuilder(command)
                        .redirectErrorStream(true);
                Process process;
                try {
                    process = pb.start();
                } catch (IOException e) {
                    throw new ScriptExecutionException(e.getMessage());
                }
                ScriptOutputReader scriptOutputReader = new ScriptOutputReader(process.getInputStream(), scriptExecutionInfo.isBackground());
                scriptOutputReader.startInThread();
                // The permit is released in finally once this returns, so a background process
                // stops counting toward the limit as soon as it has started.
                return buildExecutionResult(process, scriptExecutionInfo.isBackground(), scriptId, scriptOutputReader);
            } finally {
                concurrencySemaphore.release();
            }
        } else {
            throw new ScriptExecutionException("Concurrently executed scripts limit exceeded");
        }
    }

    public String executeAsync(ScriptExecutionInfo executionInfo, ProcessExecutor executor) {
        String scriptId = executionInfo.getScriptId();
        ScriptConfig config = scriptConfigsById.get(scriptId);
        if (config == null) {
            throw new IllegalArgumentException("Unknown command " + scriptId);
        }

        if (!concurrencySemaphore.tryAcquire()) {
            throw new ScriptExecutionException("Concurrently executed scripts limit exceeded");
        }

        // Stays null if building the command or starting the execution fails. The finally block
        // then knows the completion callback will never run and returns the permit itself.
        ProcessExecution execution = null;
        try {
            LOG.debug("<{}> Execution parameters: {}", scriptId, executionInfo);
            List<String> command = config.buildProcessExecutionArguments(executionInfo.getParameters());
            LOG.debug("<{}> Actual command: {}", scriptId, String.join(",", command));

            // for background-only script we use 0 as output limit
            // and timeout is always maximal allowed
            int maxOutputLength;
            int timeout;

            if (executionInfo.isBackground()) {
                maxOutputLength = 0;
                timeout = ProcessExecutor.MAX_EXECUTION_TIMEOUT_SEC;
            } else {
                maxOutputLength = MAX_OUTPUT_LENGTH;
                // The requested timeout is in minutes and raised to at least 1: 5 becomes 300 s,
                // and 0 or -3 become 60 s. Without a requested timeout the default is 300 s.
                timeout = executionInfo.getTimeout() != null ? Math.max(1, executionInfo.getTimeout()) * 60 : DEFAULT_ASYNC_TIMEOUT_SEC;
            }
            DiagnosticContext diagnosticContext = DiagnosticContext.capture();
            // On success the permit is released by the completion callback, not by the finally
            // block below.
            execution = diagnosticContext.call(() -> executor.execute(command, timeout, maxOutputLength, (r) -> concurrencySemaphore.release()));
            return execution.id;
        } catch (IOException e) {
            throw new ScriptExecutionException(e.getMessage());
        } finally {
            if (execution == null) {
                concurrencySemaphore.release();
            }
        }
    }


    /**
     * Background runs return at once with only the PID. Otherwise it waits timeout-1 seconds, then
     * sleeps one more second, which also gives the reader thread time to copy remaining output.
     * With timeout 90 that is up to 89 plus 1 seconds. A process still alive is killed and
     * reported with its partial output. A non-zero exit code throws with the output, so only exit
     * code 0 yields a result.
     */
    public ScriptExecutionResult buildExecutionResult(Process process, boolean background, String scriptId, ScriptOutputReader scriptOutputReader) {
        long processId = process.pid();
        LOG.debug("<{}> Started PID {}", scriptId, processId);
        if (background) {
            return new ScriptExecutionResult(processId, null, null);
        }
        try {
            process.waitFor(timeout - 1, TimeUnit.SECONDS);
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the method still goes on to inspect the
            // process.
            Thread.currentThread().interrupt();
            LOG.warn("<{}> Unexpected interruption while waiting for PID {}", scriptId, processId);
        }
        String output = scriptOutputReader.buildOutput();
        if (process.isAlive()) {
            LOG.debug("<{}> PID {} exceeded time limit", scriptId, processId);
            process.destroyForcibly();
            throw new ScriptExecutionException("Time limit %d seconds exceeded, output is:%n%n%s".formatted(timeout, output));
        }
        int exitCode = process.exitValue();
        LOG.debug("<{}> PID {} finished with exit code {}", scriptId, processId, exitCode);
        if (exitCode != 0) {
            throw new ScriptExecutionException("Script execution failed, output is:\n\n" + output);
        }
        return new ScriptExecutionResult(processId, exitCode, output);
    }
}
