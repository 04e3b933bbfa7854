/*
 * Subtype of ActivationGenericException, so a catch of the generic type also handles it.
 */
package com.zenrelor.agent.pki;

public class ActivationRemoteException extends ActivationGenericException {
    public ActivationRemoteException(String message) {
        super(message);
    }

    /**
     * Keeps the triggering cause chained.
     */
    public ActivationRemoteException(String message, Throwable cause) {
        super(message, cause);
    }

}
