package com.zenrelor.agent;

/**
 * A wrapper for errors where the end-user is at fault.
 */
public class EndUserException extends RuntimeException {

    public EndUserException(String message) {
        // Takes only a message; no constructor accepts a cause.
        super(message);
    }
}
