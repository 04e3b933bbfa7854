/*
 * Jackson serializer that writes a list of row maps as one JSON array, sending each row with its
 * index through a JsonRowEncoder.
 */
package com.zenrelor.agent.db;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class DatabaseValuesSerializer extends StdSerializer<List<Map<String, Object>>> {
  /**
   * Jackson builds serializers named in annotations through a no-argument constructor. This one
   * passes a null handled type.
   */
  public DatabaseValuesSerializer() {
    this(null);
  }

  public DatabaseValuesSerializer(Class<List<Map<String, Object>>> t) {
    super(t);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void serialize(List<Map<String, Object>> data, JsonGenerator gen, SerializerProvider provider)
    throws IOException {
    // A null list is written as JSON null, but an empty list is written as [].
    if (data == null) {
      gen.writeNull();
    } else {
      // One encoder is shared by all rows of a call and writes straight into the generator.
      var encoder = new JsonRowEncoder(gen);
      gen.writeStartArray();
      for (int i = 0; i < data.size(); i++) {
        encoder.encode(i, data.get(i));
      }
      gen.writeEndArray();
    }
  }
}
