/*
 * Caches SQL type metadata by type name; subclasses supply how to name a value's type and how to
 * fetch metadata from a value or from a name. Both lookups share one map, so metadata fetched
 * through one path is reused by the other under the same type name.
 */
package com.zenrelor.agent.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.Assert;

public abstract class SqlTypeMetadataCache {
    private final Map<String, Object> cachedMetadata = new HashMap<>();

    public Object getMetadata(Object value) throws SQLException {
        Assert.notNull(value, "SQL value cannot be null to retrieve type metadata");
        String typeName = getTypeNameFromValue(value);
        Object metadata = cachedMetadata.get(typeName);
        // A null result is stored but still reads as a miss, so such types are looked up again on
        // each call.
        if (metadata == null) {
            metadata = retrieveMetadataForValue(value);
            cachedMetadata.put(typeName, metadata);
        }
        return metadata;
    }

    public Object getMetadata(Connection connection, String typeName) throws SQLException {
        Assert.notNull(connection, "Database connection cannot be null to retrieve SQL type metadata");
        Assert.notNull(typeName, "SQL type name cannot be null to retrieve metadata");
        Object metadata = cachedMetadata.get(typeName);
        if (metadata == null) {
            metadata = retrieveMetadataByName(connection, typeName);
            cachedMetadata.put(typeName, metadata);
        }
        return metadata;
    }

    protected abstract String getTypeNameFromValue(Object value) throws SQLException;

    protected abstract Object retrieveMetadataForValue(Object value) throws SQLException;

    protected abstract Object retrieveMetadataByName(Connection connection, String typeName) throws SQLException;
}
