/*
 * Stand-in for the Confluent class RestClientException, which no registry here serves, holding only
 * what the agent calls.
 */
package io.confluent.kafka.schemaregistry.client.rest.exceptions;

/**
 * An error answer of the registry: the HTTP status and the registry's own error code.
 */
public class RestClientException extends Exception {
    private final int status;
    private final int errorCode;

    public RestClientException(String message, int status, int errorCode) {
        super(message + "; error code: " + errorCode);
        this.status = status;
        this.errorCode = errorCode;
    }

    public int getStatus() {
        return status;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
