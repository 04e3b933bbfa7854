/*
 * Service profile that keeps the Throwable given at construction for later inspection and always
 * reports debug mode as off.
 */
package com.zenrelor.agent.config;

public class FaultyServiceProfile extends ServiceProfile {

    private final Throwable throwable;

    protected FaultyServiceProfile(String name, Configuration configuration, Throwable throwable) {
        super(name, configuration);
        this.throwable = throwable;
    }

    @Override
    public boolean isDebugMode() {
        return false;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
