/*
 * Writes each row as one JSON object with a field for each map entry, in the map's iteration
 * order, encoding values through QueryServlet.encodeJsonValue. The row index is not written.
 */
package com.zenrelor.agent.db;

import com.fasterxml.jackson.core.JsonGenerator;
import com.zenrelor.agent.http.QueryServlet;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

public class JsonRowEncoder implements RowEncoder<Map<String, Object>> {
    private final JsonGenerator json;

    public JsonRowEncoder(JsonGenerator json) {
        this.json = Objects.requireNonNull(json);
    }
    
    @Override
    public void encode(int index, Map<String, Object> row) throws IOException {
        json.writeStartObject();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            json.writeFieldName(e.getKey());
            QueryServlet.encodeJsonValue(json, e.getValue());
        }
        json.writeEndObject();
    }
}
