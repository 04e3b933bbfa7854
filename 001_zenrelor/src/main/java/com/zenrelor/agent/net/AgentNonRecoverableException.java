/*
 * Unchecked exception that Agent.init and AgentGroup.start throw when an agent cannot be set up or
 * started; its four constructors mirror RuntimeException's.
 */
package com.zenrelor.agent.net;

public class AgentNonRecoverableException extends RuntimeException {
    public AgentNonRecoverableException() {
        super();
    }

    public AgentNonRecoverableException(String message) {
        super(message);
    }

    public AgentNonRecoverableException(String message, Throwable cause) {
        super(message, cause);
    }

    public AgentNonRecoverableException(Throwable cause) {
        super(cause);
    }
}
