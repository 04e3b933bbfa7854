/*
 * Request body for a batch insert, which Jackson fills from snake_case JSON keys. It carries the
 * SQL query, a parameter list nested three levels deep, a flag asking for generated primary keys,
 * a list of requested key names and an optional override of driver capabilities. Fields the client
 * leaves out stay null, except the primary-key flag.
 */
package com.zenrelor.agent.http.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenrelor.agent.db.DriverCapabilitiesOverride;

import java.util.List;

public class BatchInsertRequest {
    private String query;
    /**
     * Bound from the JSON key batch_params. The list is nested three levels deep and is kept
     * exactly as parsed.
     */
    @JsonProperty("batch_params")
    private List<List<List<Object>>> rawBatchParams;
    /**
     * The field initializer, not the annotation's defaultValue, keeps this true when the key is
     * absent, since Jackson treats defaultValue as metadata only.
     */
    @JsonProperty(value = "return_pk", defaultValue = "true")
    private boolean returnPk = true;
    @JsonProperty("keys_request")
    private List<String> keysRequest;
    @JsonProperty("capabilities")
    private DriverCapabilitiesOverride capsOverride;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public List<List<List<Object>>> getRawBatchParams() {
        return rawBatchParams;
    }

    public void setRawBatchParams(List<List<List<Object>>> rawBatchParams) {
        this.rawBatchParams = rawBatchParams;
    }

    public boolean isReturnPk() {
        return returnPk;
    }

    public void setReturnPk(boolean returnPk) {
        this.returnPk = returnPk;
    }

    public List<String> getKeysRequest() {
        return keysRequest;
    }

    public void setKeysRequest(List<String> keysRequest) {
        this.keysRequest = keysRequest;
    }

    public DriverCapabilitiesOverride getCapsOverride() {
        return capsOverride;
    }

    public void setCapsOverride(DriverCapabilitiesOverride capsOverride) {
        this.capsOverride = capsOverride;
    }
}
