/*
 * Provides one shared resolver over an empty set of property sources, so every lookup through it
 * finds no property and returns the caller's default.
 */
package com.zenrelor.agent.config;

import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySourcesPropertyResolver;

/**
 * A property resolver that holds no properties, for reading a section without overrides.
 */
public final class EmptyPropertyResolver extends PropertySourcesPropertyResolver {
    public static final EmptyPropertyResolver INSTANCE = new EmptyPropertyResolver();

    private EmptyPropertyResolver() {
        super(new MutablePropertySources());
    }
}
