/*
 * Holds one segment's field layout and child segments for JSON output, and builds or reads the
 * segment's fixed-width SDATA text. SEGLEN is fixed at construction as the sum of the field
 * widths. initSData must run before fillSData, which writes each value at the offset reached by
 * adding the widths of the fields before it; getSData then returns the text.
 * transferToJsonFromSData goes the other way, cutting a text by the same widths into a map.
 */
package com.zenrelor.agent.sap.impl.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.sap.conn.idoc.IDocSegmentMetaData;
import com.zenrelor.agent.sap.v1.IDocSegment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON representation of an IDoc segment with its fields and child segments. It also lays out the
 * segment's SDATA, where the fields follow one another in list order.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IDocSegmentBean extends IDocSegment {

  /**
   * Hierarchy level as two digits; "01" for a top-level segment.
   */
  public String HLEVEL;

  private final List<IDocField> fields;
  private final List<IDocSegmentBean> segments = new ArrayList<>();
  private char[] sdata;

  IDocSegmentBean(List<IDocField> fields) {
    // The field list is copied, so later changes to the caller's list cannot move offsets away
    // from SEGLEN.
    this.fields = List.copyOf(fields);
    this.SEGLEN = fields.stream().mapToInt(f -> f.EXTLEN).sum();
  }

  /**
   * PARSEG is the parent's segment type, "ROOT" for a top-level segment.
   */
  public IDocSegmentBean(IDocSegmentMetaData metaData, List<IDocField> fields) {
    this(fields);
    SEGMENTTYP = metaData.getType();
    SEGMENTDEF = metaData.getDefinition();
    // A segment whose metadata has no parent gets a null PARSEG.
    PARSEG = metaData.getParent() == null ? null : metaData.getParent().getType();
    required = metaData.isMandatory();
    MUSTFL = required ? "X" : "";
    OCCMAX = String.valueOf(metaData.getMaxOccurrence());
    HLEVEL = "%02d".formatted(metaData.getHierarchyLevel());
    // OCCMAX must already be set here, because isTable reads it.
    jsonType = isTable() ? "array" : "object";
  }

  public void addSegment(IDocSegmentBean segment) {
    segments.add(segment);
  }

  public List<IDocSegmentBean> getSegments() {
    return Collections.unmodifiableList(segments);
  }

  public List<IDocField> getFields() {
    return fields;
  }

  /**
   * Repeatable: more than one occurrence allowed.
   */
  public boolean isTable() {
    // A null OCCMAX means not repeatable. "1" gives false and "99" gives true; text that is not a
    // number throws NumberFormatException.
    return OCCMAX != null && Long.parseLong(OCCMAX.trim()) > 1;
  }

  /**
   * Starts a new, blank SDATA.
   */
  public void initSData() {
    sdata = new char[SEGLEN];
    Arrays.fill(sdata, ' ');
  }

  /**
   * Writes the value at its field's place. An unknown field or a value longer than the field is
   * rejected.
   */
  public void fillSData(String fieldName, String value) {
    int offset = 0;
    for (IDocField f : fields) {
      if (f.FIELDNAME.equals(fieldName)) {
        if (value.length() > f.EXTLEN) {
          throw new IllegalArgumentException("Value '%s' exceeds %s characters of field %s in segment %s"
              .formatted(value, f.EXTLEN, fieldName, SEGMENTTYP));
        }
        // A shorter value keeps the blanks from initSData to its right. With fields of width 3 and
        // 5, a value for the second field starts at offset 3.
        value.getChars(0, value.length(), sdata, offset);
        return;
      }
      offset += f.EXTLEN;
    }
    throw new IllegalArgumentException("Segment %s has no field %s".formatted(SEGMENTTYP, fieldName));
  }

  @JsonIgnore
  public String getSData() {
    return new String(sdata);
  }

  /**
   * Cuts SDATA into its fields, trimmed, in field order. Empty fields are left out.
   */
  public static Map<String, Object> transferToJsonFromSData(String sdata, Collection<IDocField> fields) {
    var node = new LinkedHashMap<String, Object>(fields.size());
    String data = sdata == null ? "" : sdata;
    int offset = 0;
    for (IDocField f : fields) {
      // Offsets are clamped to the text length, so a short SDATA never throws. With "AB" and
      // fields of width 3 and 5, the first field is "AB" and the second is empty and left out.
      int start = Math.min(offset, data.length());
      String v = data.substring(start, Math.min(offset + f.EXTLEN, data.length())).trim();
      if (!v.isEmpty()) {
        node.put(f.FIELDNAME, v);
      }
      offset += f.EXTLEN;
    }
    return node;
  }

  @Override
  public String toString() {
    return "IDocSegment[" + SEGMENTTYP + '/' + SEGMENTDEF + ", parent " + PARSEG + ", " + fields.size() + " fields]";
  }
}
