/*
 * Holds the exit code and merged output of a child process together with the moment this object
 * was built, so callers can tell a finished run from one still alive and see how old the result
 * is.
 */
package com.zenrelor.agent.async;

/**
 * Outcome of a child process execution, stamped with the time it was made.
 * <p>
 * A null exit code means the process had not exited when the result was taken (timed out or
 * terminated). Instances are immutable.
 */
public final class ProcessExecutionResult {
    /**
     * Exit code of the process, or null if it was still alive.
     */
    public final Integer exitCode;
    /**
     * Collected output, stdout and stderr merged, cut at the output limit; null for {@link #none()}.
     */
    public final String output;
    /**
     * Creation time in epoch milliseconds.
     */
    public final long timestamp;

    public ProcessExecutionResult(Integer exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
        // The timestamp is taken at construction, not when the process ended, so ageMillis
        // measures the time since the result was built.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * A result with neither exit code nor output, used when the real one could not be computed.
     */
    public static ProcessExecutionResult none() {
        return new ProcessExecutionResult(null, null);
    }

    public long ageMillis() {
        return System.currentTimeMillis() - timestamp;
    }

    @Override
    public String toString() {
        // Only the output length is printed, 0 for null output, which keeps the text itself out of
        // logs.
        return "ProcessExecutionResult{exitCode=" + exitCode + ", output length="
                + (output == null ? 0 : output.length()) + ", timestamp=" + timestamp + "}";
    }
}
