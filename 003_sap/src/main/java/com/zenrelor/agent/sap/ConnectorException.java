/*
 * Unchecked exception with a message and optional cause; suppression and writable stack traces
 * stay enabled.
 */
package com.zenrelor.agent.sap;

public final class ConnectorException extends RuntimeException {

    @SuppressWarnings("SameParameterValue")
    public ConnectorException(String message, Throwable cause) {
        super(message, cause, true, true);
    }

    public ConnectorException(String message) {
        this(message, null);
    }

}
