/*
 * Holds a segment's IDoc fields both as a list and as a lookup keyed by FIELDNAME; both parts must
 * be non-null.
 */
package com.zenrelor.agent.sap.impl.field;

import com.zenrelor.agent.sap.impl.json.IDocField;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public record FieldsDescriptor(List<IDocField> allFields, Map<String, IDocField> nameToFieldMap) {
  public FieldsDescriptor {
    Objects.requireNonNull(allFields, "allFields");
    Objects.requireNonNull(nameToFieldMap, "nameToFieldMap");
  }

  /**
   * Collectors.toUnmodifiableMap throws IllegalStateException when two fields share a FIELDNAME,
   * so the list must have unique names.
   */
  public FieldsDescriptor(List<IDocField> allFields) {
    this(
        allFields.stream().toList(),
        allFields.stream().collect(Collectors.toUnmodifiableMap(x -> x.FIELDNAME, x -> x))
    );
  }

  /**
   * Returns null for a name that has no field.
   */
  public IDocField fieldByName(String name) {
    return nameToFieldMap.get(name);
  }
}
