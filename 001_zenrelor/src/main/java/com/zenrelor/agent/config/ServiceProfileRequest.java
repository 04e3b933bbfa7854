package com.zenrelor.agent.config;

/**
 * Gives a service a hook to run work when it terminates.
 */
public interface ServiceProfileRequest {

    /**
     * Registers a callback to run when the service terminates.
     *
     * @param r the callback
     */
    void onTerminate(Runnable r);
}
