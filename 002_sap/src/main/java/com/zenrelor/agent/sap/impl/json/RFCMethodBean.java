/*
 * Collects a function's name, group, short text, parameters and the record types they use, for
 * JSON output. Callers add parameters with addChild and register record types with addType. The
 * remote-specific getters return fixed empty values, so only those fields and inOnly vary.
 */
package com.zenrelor.agent.sap.impl.json;

import com.zenrelor.agent.sap.RFCParameter;
import com.zenrelor.agent.sap.v1.RFCMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON representation of a function schema: its parameters in the order they were added, and the
 * structure and table types they use, by type name.
 */
public class RFCMethodBean implements RFCMethod {

  private final String name;
  private final String shortText;
  private final String group;
  private final List<RFCParameter> children = new ArrayList<>();
  private final Map<String, JcoElementBean> types = new LinkedHashMap<>();
  private boolean inOnly;

  public RFCMethodBean(String name, String shortText, String group) {
    this.name = name;
    this.shortText = shortText;
    this.group = group;
  }

  /**
   * Parameters keep the order in which they are added, and the serialized list follows that order.
   */
  public void addChild(RFCParameterBean parameter) {
    children.add(parameter);
  }

  /**
   * The first element seen for a type describes it.
   */
  public void addType(String recordType, JcoElementBean element) {
    // A later element for a type already present is dropped, and the map keeps first-insertion
    // order.
    types.putIfAbsent(recordType, element);
  }

  public Map<String, JcoElementBean> getTypes() {
    // Callers get a read-only view here, unlike getChildren, which returns the list itself.
    return Collections.unmodifiableMap(types);
  }

  public void setInOnly(boolean inOnly) {
    this.inOnly = inOnly;
  }

  @Override
  public String getFunction() {
    return name;
  }

  /**
   * No platform is known for a function read from the repository.
   */
  @Override
  public char getApplcation() {
    // '\0' is the character JsonPropertyFilter counts as holding no information.
    return '\0';
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getGroup() {
    return group;
  }

  @Override
  public String getShortText() {
    return shortText;
  }

  @Override
  public String getDevClass() {
    return null;
  }

  @Override
  public List<RFCParameter> getChildren() {
    return children;
  }

  @Override
  public String getDisplayName() {
    return name;
  }

  @Override
  public boolean isInOnly() {
    return inOnly;
  }

  @Override
  public boolean isAtRfc() {
    return false;
  }

  @Override
  public boolean isAqRfc() {
    return false;
  }

  @Override
  public String getqName() {
    return null;
  }

  @Override
  public String getConfirmTID() {
    return null;
  }

  @Override
  public String toString() {
    return "RFCMethod[" + name + ", parameters " + children + "]";
  }
}
