package com.zenrelor.agent.sap.v1;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * getName is written as "idoc" and getDevclass as "idocType" in JSON.
 */
@Deprecated(forRemoval = true)
public interface IDocType {
    /**
     * Get the name of the IDoc
     */
    @JsonProperty("idoc")
    String getName();

    /**
     * Get the description of the IDoc
     */
    String getDescription();

    /**
     * Get the development class of the IDoc
     */
    @JsonProperty("idocType")
    String getDevclass();

    /**
     * Get the extension of the IDoc
     */
    String getExt();

    /**
     * Excluded from JSON output.
     */
    @JsonIgnore
    String getBaseName();
}
