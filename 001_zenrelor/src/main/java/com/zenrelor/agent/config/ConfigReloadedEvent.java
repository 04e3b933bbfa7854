/*
 * Event wrapping a Configuration that is set at construction and never changed.
 */
package com.zenrelor.agent.config;

public class ConfigReloadedEvent {

    private final Configuration config;

    public ConfigReloadedEvent(Configuration config) {
        this.config = config;
    }

    public Configuration getConfig() {
        return config;
    }
}
