/*
 * Unchecked exception for runtime failures with stack trace capture turned off; the cause-only
 * form uses the fixed message "Something went wrong" instead of a message taken from the cause.
 */
package com.zenrelor.agent;

public class ApplicationRuntimeException extends RuntimeException {

    public ApplicationRuntimeException(String message) {
        super(message, null, true, false);
    }

    public ApplicationRuntimeException(String message, Throwable cause) {
        super(message, cause, true, false);
    }

    public ApplicationRuntimeException(Throwable cause) {
        super("Something went wrong", cause, true, false);
    }
}
