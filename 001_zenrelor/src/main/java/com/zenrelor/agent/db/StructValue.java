/*
 * Carries a database STRUCT between JDBC and the agent; the one-argument constructor leaves the
 * type name null.
 */
package com.zenrelor.agent.db;

import java.util.Map;

/**
 * A database STRUCT (object type) value: the SQL type name and the attribute values by attribute
 * name. Values read from a result set may carry no type name.
 */
public record StructValue(String typeName, Map<String, Object> elements) {

    public StructValue(Map<String, Object> elements) {
        this(null, elements);
    }
}
