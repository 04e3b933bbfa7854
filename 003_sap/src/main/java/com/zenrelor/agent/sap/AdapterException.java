/*
 * Checked exception built from a message, a cause, or both; the message-and-cause form explicitly
 * keeps suppression and writable stack traces enabled.
 */
package com.zenrelor.agent.sap;

public class AdapterException extends Exception {

    private static final boolean ENABLE_SUPPRESION = true;
    private static final boolean WRITABLE_STACK_TRACE = true;


    public AdapterException(String message) {
        super(message);
    }

    public AdapterException(String message, Throwable cause) {
        super(message, cause, ENABLE_SUPPRESION, WRITABLE_STACK_TRACE);
    }

    public AdapterException(Throwable cause) {
        super(cause);
    }
    
}
