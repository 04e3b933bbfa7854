package com.zenrelor.agent.sap.v1;

import java.util.List;

/**
 * A node of a function or IDoc schema. Record and table nodes hold child nodes through getFields,
 * so elements form a tree. Several getters apply to only one schema kind, as noted on each, and
 * may carry no meaningful value for the other.
 */
public interface JcoElement {
    /**
     * If this is not mandatory (META_OPTIONAL), or not.
     * In case of input segment of an IDOC schema, this will be useful
     *  to determine if this is segment is mandatory or not.
     */
    boolean isOptional();

    String getName();

    /**
     * Get the decimals
     * @return only for IDOC
     */
    int getDecimals();

    /**
     * Get a description
     * @return only for IDOC
     */
    String getDescription();

    /**
     * Get the length
     * @return only for IDOC
     */
    int getLength();

    /**
     * Get the type code
     * COMP, RAW, ITAB, STRING, STRUCTURE,
     * INT -- only for Function schema
     * CHAR, BYTE, TABLE -- only for idoc schema
     */
    int getType();

    /**
     * conditional: JCo String type mapper in case of time
     * Get JSON data type if it is supported
     * number, integer, boolean, date, datetime, time
     */
    String getJsonType();

    /**
     * Input Validation - conditional
     * Get pattern of value
     */
    String getJsonPattern();

    /**
     * Input Validation - conditional
     * Get MultipleOf value of this field if it is numeric
     * @return null if this field is not numeric
     */
    String getMultipleOf();

    /**
     * @return child list for only record and table type
     */
    List<JcoElement> getFields();

    /**
     * Display name of this field
     */
    String getDisplayName();
}
