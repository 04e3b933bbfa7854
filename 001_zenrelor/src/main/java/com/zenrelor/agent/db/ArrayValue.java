/*
 * Carries a database ARRAY between JDBC and the agent; the one-argument constructor leaves the
 * type name null.
 */
package com.zenrelor.agent.db;

/**
 * A database ARRAY value: the SQL type name of the collection and its elements, in order. Values
 * read from a result set may carry no type name.
 */
public record ArrayValue(String typeName, Object[] elements) {

    public ArrayValue(Object[] elements) {
        this(null, elements);
    }
}
