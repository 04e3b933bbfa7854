/*
 * Carries one query request from JSON to the executing code as a plain mutable bean with no checks
 * of its own; fields missing from the JSON keep their Java defaults.
 */
package com.zenrelor.agent.db;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.zenrelor.agent.http.CSVSettings;

import java.util.List;

/**
 * Body of the query requests, bound from snake_case JSON: "sql", "params" (encoded values such as
 * ["string", base64]), "limit", "offset", "update_only", and for async queries "batch_size",
 * "staging", "target" and "csv_settings".
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SqlQuery {
    private String sql;
    private List<Object> params;
    /**
     * Integer, so an absent limit or offset stays null and is kept apart from an explicit 0.
     */
    private Integer limit;
    private Integer offset;
    /**
     * Rows per chunk of the staging file; 0 means one chunk.
     */
    private int batchSize;
    /**
     * The primitive flags default to false when absent from the JSON.
     */
    private boolean updateOnly;
    private boolean staging;
    private String target;
    /**
     * The nested CSV settings object, null when the request sends none.
     */
    private CSVSettings csvSettings;

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public List<Object> getParams() {
        return params;
    }

    public void setParams(List<Object> params) {
        this.params = params;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    /**
     * An absent batch_size binds as 0.
     */
    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * These flag getters use the get prefix rather than is; Jackson accepts either form, so the
     * JSON names remain update_only and staging.
     */
    public boolean getUpdateOnly() {
        return updateOnly;
    }

    public void setUpdateOnly(boolean updateOnly) {
        this.updateOnly = updateOnly;
    }

    public boolean getStaging() {
        return staging;
    }

    public void setStaging(boolean staging) {
        this.staging = staging;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public CSVSettings getCsvSettings() {
        return csvSettings;
    }

    public void setCsvSettings(CSVSettings csvSettings) {
        this.csvSettings = csvSettings;
    }
}
