/*
 * Response body for a batch insert: a success flag plus, under the JSON key inserted_ids, one map
 * of column names to values per returned key row.
 */
package com.zenrelor.agent.http.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class BatchInsertResponse {
    private boolean success;
    /**
     * Null unless set; a null list is serialized as JSON null.
     */
    @JsonProperty("inserted_ids")
    private List<Map<String, Object>> insertedIds;

    public List<Map<String, Object>> getInsertedIds() {
        return insertedIds;
    }

    public void setInsertedIds(List<Map<String, Object>> insertedIds) {
        this.insertedIds = insertedIds;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
