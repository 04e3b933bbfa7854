/*
 * Binds the JSON body of metadata and explain requests from snake_case names into plain mutable
 * fields; each request reads only the fields it uses.
 */
package com.zenrelor.agent.db;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Body of the metadata and explain requests: {"catalog", "schema", "table"} for tables, columns
 * and primary keys, {"query"} for explain.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class MetadataQuery {
    /**
     * catalog and table are returned exactly as given; only schema has an empty-to-null getter.
     */
    private String catalog;
    private String schema;
    private String table;
    private String query;

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    /**
     * The schema to filter metadata by, or null (no filter) when none or an empty one was given:
     * an empty string would ask the driver for objects without a schema.
     */
    public String getNonNullSchema() {
        // Example: schema "" gives null and "PUBLIC" gives "PUBLIC", while the raw getSchema still
        // returns the empty string.
        return schema == null || schema.isEmpty() ? null : schema;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
