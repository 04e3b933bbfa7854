/*
 * Expands variable references in configuration property values in place, descending into nested
 * maps. The variable map is fixed at construction: it is the current thread's override from
 * withEnvironment if one is set, otherwise the process environment, so only instances created
 * inside a withEnvironment block see the override.
 */
package com.zenrelor.agent.config;

import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class SystemEnvironmentPreprocessor implements ConfigurationPreprocessor {
    private final StringSubstitutor subst;

    private static final ThreadLocal<Map<String, String>> OVERRIDE = new ThreadLocal<>();

    public SystemEnvironmentPreprocessor() {
        Map<String, String> env = OVERRIDE.get();
        if (env == null) {
            env = System.getenv();
        }
        subst = new StringSubstitutor(env);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void preprocess(Map<String, Object> properties, String... context) {
        // Only String values are rewritten. Nested maps recurse with their key appended to the
        // context, e.g. ["db"] plus key "pool" gives ["db", "pool"]. Nulls and other types are
        // left untouched.
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            if (entry.getValue() != null) {
                if (entry.getValue() instanceof String) {
                    entry.setValue(subst.replace(entry.getValue()));
                } else if (entry.getValue() instanceof Map) {
                    var nestedEntry = (Map<String, Object>) entry.getValue();
                    var newContext = new String[context.length + 1];
                    if (context.length > 0) {
                        System.arraycopy(context, 0, newContext, 0, context.length);
                    }
                    newContext[newContext.length - 1] = entry.getKey();
                    preprocess(nestedEntry, newContext);
                }
            }
        }
    }

    public static void withEnvironment(Map<String, String> env, Runnable block) {
        var prev = OVERRIDE.get();
        try {
            OVERRIDE.set(env);
            block.run();
        } finally {
            // Restoring the previous map rather than clearing it keeps nested calls correct.
            OVERRIDE.set(prev);
        }
    }
}
