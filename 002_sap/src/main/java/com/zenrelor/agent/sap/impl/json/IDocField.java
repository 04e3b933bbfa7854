/*
 * Describes one IDoc segment field, built either from one of four type names or from JCo record
 * metadata at an index. Both public constructors feed the private one. IDocSegmentBean adds up the
 * EXTLEN widths to place each field in SDATA.
 */
package com.zenrelor.agent.sap.impl.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.sap.conn.idoc.IDocRecordMetaData;

/**
 * One field of an IDoc segment. Fields lie one after another in SDATA, each EXTLEN characters
 * wide, in the order of their segment's field list.
 */
public class IDocField {

  public final String FIELDNAME;
  public final String DATATYPE;
  public final int EXTLEN;
  public final String DESCRP;

  /**
   * JCo type code: 0 CHAR, 1 DATE, 3 TIME, 6 NUM.
   */
  @JsonIgnore
  public final int jcoType;

  private IDocField(String fieldName, int jcoType, String dataType, int length, String description) {
    this.FIELDNAME = fieldName;
    this.jcoType = jcoType;
    this.DATATYPE = dataType;
    this.EXTLEN = length;
    this.DESCRP = description;
  }

  /**
   * @param type one of CHAR, DATE, TIME, NUM
   */
  public IDocField(String fieldName, int length, String type, String description) {
    // The name is mapped to its code before this() runs. Any other name, lowercase ones included,
    // throws before an object exists.
    this(fieldName, switch (type) {
      case "CHAR" -> 0;
      case "DATE" -> 1;
      case "TIME" -> 3;
      case "NUM" -> 6;
      default -> throw new IllegalArgumentException("Unknown IDoc field type: " + type);
    }, type, length, description);
  }

  public IDocField(IDocRecordMetaData rm, int index) {
    // Here DATATYPE is whatever type name JCo reports, not one of the four names accepted above.
    this(rm.getName(index), rm.getType(index), rm.getTypeAsString(index), rm.getLength(index), rm.getDescription(index));
  }

  @Override
  public String toString() {
    return FIELDNAME + ':' + DATATYPE + '(' + EXTLEN + ')';
  }
}
