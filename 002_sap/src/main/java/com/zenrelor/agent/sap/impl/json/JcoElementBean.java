/*
 * Builds one schema element from JCo metadata at an index. When the element has record metadata,
 * it builds that record's fields recursively with the same key flags, so the tree mirrors nested
 * structures and table rows. getJsonType, getJsonPattern and getMultipleOf turn the JCo type code,
 * length and decimals into JSON Schema keywords.
 */
package com.zenrelor.agent.sap.impl.json;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.zenrelor.agent.sap.v1.JcoElement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * JSON representation of one field of a function schema, built from JCo metadata. A structure or
 * table field holds the fields of its row type, and key fields (from the key flags by
 * "TABNAME|FIELDNAME") are the required ones.
 */
public class JcoElementBean implements JcoElement {

  private final String name;
  private final int type;
  private final int length;
  private final int decimals;
  private final String description;
  private final String recordType;
  private final boolean optional;
  private final List<JcoElement> fields = new ArrayList<>();

  protected JcoElementBean(JCoMetaData metaData, int index, boolean optional, Map<String, String> keyFlags, String recordType) {
    this.name = metaData.getName(index);
    this.type = metaData.getType(index);
    this.length = metaData.getLength(index);
    this.decimals = metaData.getDecimals(index);
    this.description = metaData.getDescription(index);
    this.optional = optional;
    this.recordType = recordType;
    JCoRecordMetaData record = metaData.getRecordMetaData(index);
    if (record != null) {
      for (int i = 0; i < record.getFieldCount(); i++) {
        // The flag is looked up first by record and field name, then by field name alone, and only
        // "X" makes the field required. For record T1, field F1 and flags {"T1|F1":"X"}, optional
        // is false; with no entry it is true.
        String flag = keyFlags.getOrDefault(record.getName() + '|' + record.getName(i), keyFlags.get('|' + record.getName(i)));
        // Recursion ends at fields that have no record metadata.
        fields.add(new JcoElementBean(record, i, !"X".equals(flag), keyFlags, record.getRecordTypeName(i)));
      }
    }
  }

  @Override
  public boolean isOptional() {
    return optional;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public int getDecimals() {
    return decimals;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public int getLength() {
    return length;
  }

  @Override
  public int getType() {
    return type;
  }

  public boolean isStructure() {
    return type == JCoMetaData.TYPE_STRUCTURE;
  }

  public boolean isTable() {
    return type == JCoMetaData.TYPE_TABLE;
  }

  public String getRecordType() {
    return recordType;
  }

  @Override
  public String getJsonType() {
    return switch (type) {
      case JCoMetaData.TYPE_DATE -> "date";
      case JCoMetaData.TYPE_TIME -> "time";
      // The two bare codes also map to number. Any type not listed, NUM and BYTE included, falls
      // to string.
      case JCoMetaData.TYPE_BCD, JCoMetaData.TYPE_FLOAT, 23, 24 -> "number";
      case JCoMetaData.TYPE_INT, JCoMetaData.TYPE_INT1, JCoMetaData.TYPE_INT2, JCoMetaData.TYPE_INT8 -> "integer";
      case JCoMetaData.TYPE_STRUCTURE -> "object";
      case JCoMetaData.TYPE_TABLE -> "array";
      default -> "string";
    };
  }

  /**
   * Digits for NUM, hex pairs for BYTE (as the adapter reads and writes them); none otherwise.
   */
  @Override
  public String getJsonPattern() {
    return switch (type) {
      // NUM of length 4 gives ^[0-9]{0,4}$, which also allows an empty string. BYTE of length 2
      // allows up to two hex pairs, four characters.
      case JCoMetaData.TYPE_NUM -> "^[0-9]{0,%d}$".formatted(length);
      case JCoMetaData.TYPE_BYTE -> "^([0-9A-Fa-f]{2}){0,%d}$".formatted(length);
      default -> null;
    };
  }

  /**
   * The step of a packed number: 0.01 for two decimals.
   */
  @Override
  public String getMultipleOf() {
    // Decimals 3 give "0.001" and 0 gives "1". toPlainString keeps the text out of exponent form,
    // which toString uses from 7 decimals on (1E-7).
    return type == JCoMetaData.TYPE_BCD ? BigDecimal.ONE.movePointLeft(decimals).toPlainString() : null;
  }

  @Override
  public List<JcoElement> getFields() {
    return fields;
  }

  @Override
  public String getDisplayName() {
    // A null or whitespace-only description falls back to the name.
    return description == null || description.isBlank() ? name : description;
  }

  @Override
  public String toString() {
    return name + (recordType == null ? "" : ":" + recordType) + (fields.isEmpty() ? "" : fields);
  }
}
