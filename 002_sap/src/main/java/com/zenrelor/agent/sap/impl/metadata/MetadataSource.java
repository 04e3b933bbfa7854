/*
 * Supplies one value of type T; fetching it may throw any exception.
 */
package com.zenrelor.agent.sap.impl.metadata;

public interface MetadataSource<T> {
    T fetch() throws Exception;
}
