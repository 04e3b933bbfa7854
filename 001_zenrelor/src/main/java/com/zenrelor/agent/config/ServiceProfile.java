/*
 * Base for named service profiles: it stores a required non-null name and the profile config, and
 * reads a debug flag from that config.
 */
package com.zenrelor.agent.config;

import java.util.Objects;

public class ServiceProfile {
    private final String name;
    private final Configuration config;
    private final boolean debugMode;

    protected ServiceProfile(String name, Configuration config) {
        this.name = Objects.requireNonNull(name, "name");
        this.config = config;
        // A null config gives debug off; otherwise [debug] defaults to false.
        this.debugMode = config != null && config.getBooleanOrDefault("debug", false);
    }

    public String getName() {
        return name;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Does nothing in this class.
     */
    void initialize(ClassLoader classLoader) {
    }
}
