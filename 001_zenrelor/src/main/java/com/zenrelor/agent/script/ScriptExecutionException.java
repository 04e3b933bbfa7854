/*
 * Unchecked exception carrying the message of a failed script launch, run or result.
 */
package com.zenrelor.agent.script;

public class ScriptExecutionException extends RuntimeException {
    public ScriptExecutionException(String message) {
        super(message);
    }
}
