/*
 * Runtime exception with a message and an optional cause. The second constructor keeps the
 * underlying failure, e.g. a parse error, attached to the message.
 */
package com.zenrelor.agent.http;

/**
 * A request that cannot be served as sent: a missing or invalid parameter, profile or body.
 * Unchecked, so request handling code can throw it from any depth.
 */
public class MalformedRequestException extends RuntimeException {

    public MalformedRequestException(String message) {
        super(message);
    }

    public MalformedRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
