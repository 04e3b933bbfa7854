/*
 * Jackson calls serializeAsField once per property. The value is read through the bean writer, and
 * if isBlank says so the property is skipped, name included.
 */
package com.zenrelor.agent.sap.impl.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;

import java.util.Collection;
import java.util.Map;

/**
 * "RFCFilter": leaves out properties that hold no information, i.e. null, false, zero, the empty
 * character, or an empty text, collection or map.
 */
public class JsonPropertyFilter extends SimpleBeanPropertyFilter {

  @Override
  public void serializeAsField(Object pojo, JsonGenerator gen, SerializerProvider provider, PropertyWriter writer)
      throws Exception {
    // Only a BeanPropertyWriter can read the value here, so other writer kinds are always written.
    if (writer instanceof BeanPropertyWriter property && isBlank(property.get(pojo))) {
      return;
    }
    writer.serializeAsField(pojo, gen, provider);
  }

  private static boolean isBlank(Object value) {
    return switch (value) {
      case null -> true;
      case Boolean b -> !b;
      case Character c -> c == '\0';
      // Any zero counts, whatever its class: 0, 0L, 0.0, -0.0 and a BigDecimal 0.00 are all left
      // out, so a field whose real value is zero is missing from the output.
      case Number n -> n.doubleValue() == 0;
      case CharSequence s -> s.isEmpty();
      case Collection<?> c -> c.isEmpty();
      case Map<?, ?> m -> m.isEmpty();
      default -> false;
    };
  }
}
