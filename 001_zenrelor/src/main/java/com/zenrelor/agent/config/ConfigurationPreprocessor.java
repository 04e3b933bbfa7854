/*
 * Rewrites a mutable configuration map in place before it is wrapped.
 */
package com.zenrelor.agent.config;

import java.util.Map;

public interface ConfigurationPreprocessor {

    void preprocess(Map<String, Object> properties, String... context);
}
