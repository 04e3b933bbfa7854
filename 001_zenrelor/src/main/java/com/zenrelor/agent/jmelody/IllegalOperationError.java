/*
 * Unchecked exception that carries a message and a cause.
 */
package com.zenrelor.agent.jmelody;

public class IllegalOperationError extends RuntimeException {
    public IllegalOperationError(String message, Throwable cause) {
        super(message, cause);
    }
}
