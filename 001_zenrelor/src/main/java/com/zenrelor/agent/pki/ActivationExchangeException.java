/*
 * Subtype of ActivationGenericException, so handlers that catch the generic type also catch this
 * one.
 */
package com.zenrelor.agent.pki;

public class ActivationExchangeException extends ActivationGenericException {
    public ActivationExchangeException(String message) {
        super(message);
    }

    /**
     * Chains the underlying cause.
     */
    public ActivationExchangeException(String message, Throwable cause) {
        super(message, cause);
    }

}
