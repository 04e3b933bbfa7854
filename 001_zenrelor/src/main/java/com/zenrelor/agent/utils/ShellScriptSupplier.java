/*
 * Runs a script through the platform shell each time a value is requested and returns its standard
 * output with trailing whitespace trimmed. get builds the command line, and execute starts the
 * process. While waiting up to the timeout, execute drains stdout and stderr on the shared
 * executor through two InputStreamCollectors. execute0 logs the outcome and turns a nonzero exit
 * code or a timeout into a RuntimeException.
 */
package com.zenrelor.agent.utils;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

class ShellScriptSupplier implements Supplier<String> {
  private static final Logger LOG = LoggerFactory.getLogger(ShellScriptSupplier.class);
  /**
   * Size passed to each output collector: 4096.
   */
  public static final int MAX_OUTPUT_SIZE = 4 * 1024;
  private final String path;
  private final Map<String, String> env;
  private final Duration timeout;
  private final ExecutorService executor;

  public ShellScriptSupplier(
      String path, Map<String, String> env, Duration timeout, ExecutorService executor) {
    this.path = path;
    this.env = env;
    this.timeout = timeout;
    this.executor = executor;
  }

  @Override
  public String get() {
    List<String> cmdline = prepareCommandLine(path);
    return execute0(cmdline, env);
  }

  private static List<String> prepareCommandLine(String command) {
    // On Windows the script runs via cmd.exe /c with /q to turn off command echo; elsewhere the
    // path is passed to sh as a file argument, so the file needs no execute permission.
    return SystemUtils.IS_OS_WINDOWS ? List.of("cmd.exe", "/q", "/c", command) : List.of("sh", command);
  }

  private String execute0(List<String> cmdline, Map<String, String> env) {
    Instant t0 = Instant.now();
    final ExecutionResult result = execute(cmdline, env);
    Duration elapsed = Duration.between(t0, Instant.now());
    LOG.debug("Process PID {} exited with code {}. Execution took {}ms", result.pid, result.exitCode, elapsed.toMillis());
    if (StringUtils.hasText(result.stdout)) {
      LOG.trace(
          "Output from process {}:\n---- BEGIN STDOUT ----\n{}\n---- END STDOUT ----",
          result.pid,
          result.stdout);
    } else {
      LOG.trace("Process PID {} produced no output", result.pid);
    }
    if (StringUtils.hasText(result.stderr)) {
      LOG.trace(
          "Error output from process {}:\n---- BEGIN STDERR ----\n{}\n---- END STDERR ----",
          result.pid,
          result.stderr);
    } else {
      LOG.trace("Process PID {} produced no error output", result.pid);
    }
    if (result.isOk()) {
      // Only trailing whitespace is removed, e.g. "abc\n" becomes "abc" while leading spaces stay.
      return StringUtils.trimTrailingWhitespace(result.stdout);
    }
    final String message =
        result.timedOut ? "Script execution timed out" : "Script finished with error. Exit code: " + result.exitCode;
    throw new RuntimeException(message);
  }

  private ExecutionResult execute(List<String> command, Map<String, String> env) {
    ProcessBuilder b = new ProcessBuilder().command(command);
    // ProcessBuilder starts from the agent's own environment, so these entries are added on top of
    // it or override same-named ones.
    b.environment().putAll(env);
    try {
      LOG.debug("Executing command {}", b.command());
      LOG.trace("Environment {}", b.environment());
      Process process = b.start();
      long pid = process.pid();
      final InputStreamCollector stdout =
          new InputStreamCollector(String.valueOf(pid), process.getInputStream(), MAX_OUTPUT_SIZE);
      final InputStreamCollector stderr =
          new InputStreamCollector(String.valueOf(pid), process.getErrorStream(), MAX_OUTPUT_SIZE);
      // Both pipes are drained while the process runs, because a process that fills an unread pipe
      // buffer blocks and would never exit.
      CompletableFuture<Void> f =
          CompletableFuture.allOf(
              CompletableFuture.runAsync(stdout, executor),
              CompletableFuture.runAsync(stderr, executor));
      LOG.debug("Process started with PID {} (timeout={}s)", pid, timeout.getSeconds());
      // Only whole seconds are used, e.g. a timeout of 1500 ms waits 1 s.
      boolean ok = process.waitFor(timeout.getSeconds(), TimeUnit.SECONDS);
      if (ok) {
        // After a normal exit this waits until both collectors reach the end of their streams;
        // their read errors are stored, not thrown, and surface through stdout.get() and
        // stderr.get() below.
        f.get();
      } else if (process.isAlive()) {
        LOG.warn("Timing out PID {}", pid);
        // The collectors are marked first, so a "stream closed" error raised while the process is
        // torn down is not rethrown by get.
        stdout.interrupt();
        stderr.interrupt();
        process.destroy();
        // Cancelling only completes the combined future; the collector tasks are not interrupted
        // and may keep running on the executor.
        f.cancel(false);
      }
      // exitValue is read only when the process finished within the timeout; otherwise the result
      // records -1 with timedOut set.
      return new ExecutionResult(pid, ok ? process.exitValue() : -1, !ok, stdout.get(), stderr.get());
    } catch (IOException | ExecutionException e) {
      throw new RuntimeException(e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers further up can still see the interruption.
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }
  }

  private record ExecutionResult(
      long pid,
      int exitCode,
      boolean timedOut,
      String stdout,
      String stderr) {
    public boolean isOk() {
      return exitCode == 0;
    }
  }
}
