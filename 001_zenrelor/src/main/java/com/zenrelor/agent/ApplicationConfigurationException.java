/*
 * Unchecked exception for configuration errors; both constructors turn off stack trace capture, so
 * the exception carries no stack frames of its own.
 */
package com.zenrelor.agent;

public class ApplicationConfigurationException extends RuntimeException {

    public ApplicationConfigurationException(String message) {
        super(message, null, true, false);
    }

    public ApplicationConfigurationException(String message, Throwable cause) {
        super(message, cause, true, false);
    }
}
