/*
 * A function parameter built from JCo list metadata at an index. It adds its group letter and
 * default value to the element's fields, and the request/response filter reads the group.
 */
package com.zenrelor.agent.sap.impl.json;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.sap.conn.jco.JCoListMetaData;
import com.zenrelor.agent.sap.RFCParameter;

import java.util.Map;

/**
 * A parameter of a function schema with its group: I import, C changing, E export, T tables.
 * "ReqResFilter" keeps a parameter on the request or the response side by its group.
 */
@JsonFilter("ReqResFilter")
public class RFCParameterBean extends JcoElementBean implements RFCParameter {

  private final String group;
  private final String defaultValue;

  public RFCParameterBean(JCoListMetaData list, int index, String group) {
    // With no key flags, every nested field of a structure or table parameter is optional.
    this(list, index, group, Map.of(), null);
  }

  public RFCParameterBean(JCoListMetaData list, int index, String group, Map<String, String> keyFlags, String recordType) {
    // The parameter's own optionality comes from the list metadata; key flags only affect its
    // nested fields.
    super(list, index, list.isOptional(index), keyFlags, recordType);
    this.group = group;
    this.defaultValue = list.getDefault(index);
  }

  public String getGroup() {
    return group;
  }

  @Override
  public String getDefaultValue() {
    return defaultValue;
  }
}
