/*
 * Subtype of ActivationGenericException, letting callers handle this failure separately or through
 * the generic type.
 */
package com.zenrelor.agent.pki;

public class ActivationFilesystemException extends ActivationGenericException {
    public ActivationFilesystemException(String message) {
        super(message);
    }

    public ActivationFilesystemException(String message, Throwable cause) {
        super(message, cause);
    }

}
