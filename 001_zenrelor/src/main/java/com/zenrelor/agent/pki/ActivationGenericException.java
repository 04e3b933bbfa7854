/*
 * Common base for the activation exceptions, extending ApplicationRuntimeException; catching it
 * covers the exchange, filesystem and remote subtypes.
 */
package com.zenrelor.agent.pki;

import com.zenrelor.agent.ApplicationRuntimeException;

public class ActivationGenericException extends ApplicationRuntimeException {
    public ActivationGenericException(String message) {
        super(message);
    }

    public ActivationGenericException(String message, Throwable cause) {
        super(message, cause);
    }

}
