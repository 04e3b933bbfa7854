/*
 * Collects the summary of a bulk query that was written to a CSV staging file and serializes it as
 * snake_case JSON, leaving out every null field.
 */
package com.zenrelor.agent.db;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

/**
 * Outcome of a query streamed into a CSV staging file: the staging id, row count, column metadata
 * and last row. "path" names the kept staging file; it is left out when the file was uploaded or
 * had no rows.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class BulkQueryResult {
    private String id;
    /**
     * A plain int, so row_count is always written, with 0 when nothing was read.
     */
    private int rowCount;
    private RowsetMetadata metadata;
    /**
     * Column names mapped to the values of the final row read; left null, and so omitted, when
     * unset.
     */
    private Map<String, Object> lastRow;
    /**
     * Set only when the staging file is kept; otherwise it stays null and the field is dropped
     * from the JSON.
     */
    private String path;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public RowsetMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(RowsetMetadata metadata) {
        this.metadata = metadata;
    }

    public Map<String, Object> getLastRow() {
        return lastRow;
    }

    public void setLastRow(Map<String, Object> lastRow) {
        this.lastRow = lastRow;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
