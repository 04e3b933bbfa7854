package com.zenrelor.agent.sap.v1;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.zenrelor.agent.sap.RFCParameter;

import java.util.List;

/**
 * As BAPI and RFC have very similar schema, this interface is defined to cover both of them
 */
@Deprecated
@JsonFilter("RFCFilter")
@JsonPropertyOrder({"name", "group", "displayName", "defaultValue", "description", "properties"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public interface RFCMethod {
    /**
     * Function / BAPI name
     */
    String getFunction();

    /**
     * The platform supported by BAPI
     */
    char getApplcation();

    /**
     * Get the name of the BAPI interface
     */
    String getName();

    /**
     * Get the group of function
     */
    String getGroup();

    /**
     * Get the description of this BAPI
     */
    @JsonProperty("description")
    String getShortText();

    // Not named in JsonPropertyOrder, so it is written after the listed properties.
    String getDevClass();

    /**
     * Get method parameters
     */
    @JsonProperty("properties")
    List<RFCParameter> getChildren();

    /**
     * Get the display name of BAPI
     */
    String getDisplayName();

    // Primitive flags can never be null, so NON_NULL never drops them. All properties pass through
    // "RFCFilter", which the serializing ObjectMapper must supply.
    boolean  isInOnly();
    boolean  isAtRfc();
    boolean  isAqRfc();
    String   getqName();
    String   getConfirmTID();
}
