/*
 * Converts an asynchronous ProcessExecution into the result returned to callers, serialized in
 * snake_case as process_id, exit_code and system_out. A missing result yields null. A missing or
 * non-zero exit code becomes a ScriptExecutionException instead of a result.
 */
package com.zenrelor.agent.script;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.zenrelor.agent.async.ProcessExecution;
import com.zenrelor.agent.async.ProcessExecutionResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record ScriptExecutionResult(Long processId, Integer exitCode, String systemOut) {

    /**
     * Null means no result yet. A null exit code is read as a timeout: for 150000 ms elapsed,
     * rounding gives 120000 ms, reported as 2 minutes.
     */
    public static ScriptExecutionResult from(ProcessExecution processExecution) {
        ProcessExecutionResult result = processExecution.maybeResult();
        if (result == null) {
            return null;
        }
        if (result.exitCode == null) {
            // elapsed time is rounded down to whole minutes
            long elapsedMillis = ((result.timestamp - processExecution.startedAt) / 60000L) * 60000L;
            String elapsedTime = DurationFormatUtils.formatDurationWords(elapsedMillis, true, true);
            throw new ScriptExecutionException("Script execution timed out after " + elapsedTime);
        } else if (result.exitCode != 0) {
            StringBuilder message = new StringBuilder();
            message.append("Script finished with non-zero exit code ").append(result.exitCode);
            // Output made only of whitespace is reported as no output.
            if (StringUtils.isNotBlank(result.output)) {
                message.append(", output is:\n\n").append(result.output);
            } else {
                message.append(", no output");
            }
            throw new ScriptExecutionException(message.toString());
        }
        return new ScriptExecutionResult(processExecution.processId, result.exitCode, result.output);
    }
}
