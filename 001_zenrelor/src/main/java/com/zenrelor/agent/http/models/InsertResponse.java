/*
 * Response body for a single insert. It reports success and, when possible, one generated id taken
 * from a Spring KeyHolder.
 */
package com.zenrelor.agent.http.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Iterator;
import java.util.Map;

import org.springframework.jdbc.support.KeyHolder;

public class InsertResponse {
    private boolean success;
    @JsonProperty("inserted_id")
    private Object insertedId;

    /**
     * Leaves success false and insertedId null, for callers or Jackson that build the object field
     * by field.
     */
    public InsertResponse() {}

    /**
     * Success is true whenever this constructor runs, even if keys is null or empty; insertedId
     * then stays null.
     */
    public InsertResponse(KeyHolder keys) {
        success = true;
        if (keys != null && keys.getKeyList().size() > 0) {
            // only a single numeric key of the first row is reported as the inserted id
            Map<String, Object> firstKey = keys.getKeyList().get(0);
            // A composite key, such as a first row of {id=5, ver=1}, has two entries, so no id is
            // reported.
            if (firstKey != null && firstKey.size() == 1) {
                Iterator<Object> keyIter = firstKey.values().iterator();
                if (keyIter.hasNext()) {
                    Object key = keyIter.next();
                    // A non-numeric key, such as a string or UUID value, leaves insertedId null.
                    if (key instanceof Number) {
                        insertedId = key;
                    }
                }
            }
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getInsertedId() {
        return insertedId;
    }

    public void setInsertedId(Object insertedId) {
        this.insertedId = insertedId;
    }
}
