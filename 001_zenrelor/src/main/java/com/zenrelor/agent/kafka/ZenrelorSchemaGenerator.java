/*
 * Fills a caller-supplied map with properties describing a string field chosen from a select list,
 * with a free-text field as the alternative input. setEnumDefaultValue can then add a default to
 * the same map.
 */
package com.zenrelor.agent.kafka;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZenrelorSchemaGenerator {

    /**
     * Maximum nesting depth used when generating schemas.
     */
    public static final int DEPTH_LIMIT = 50;

    public static void enumSchemaProperties(String name, Collection<String> values,
                                            Map<String, Object> result) {

        result.put("name", name);
        result.put("type", "string");
        result.put("control_type", "select");
        // Each value becomes a pair of the same string, so "red" gives ["red", "red"].
        result.put("pick_list", values.stream()
                                      .map(value -> List.of(value, value))
                                      .toList());
        result.put("toggle_hint", "Select from list");

        // Copying into a HashMap keeps the nested map mutable, unlike the one Map.of returns.
        final HashMap<String, Object> toggleField = new HashMap<>(
                Map.of("name", name,
                       "type", "string",
                       "control_type", "text",
                       "toggle_hint", "Use custom value")
        );
        result.put("toggle_field", toggleField);

    }

    public static void setEnumDefaultValue(Map<String, Object> schemaProps, String defaultValue) {
        // A null default adds no "default" key.
        if (defaultValue != null)
            schemaProps.put("default", defaultValue);
    }

}
