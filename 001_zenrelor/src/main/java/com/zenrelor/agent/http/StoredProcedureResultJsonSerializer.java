/*
 * Writes a stored procedure result as JSON shaped like
 * {"success":true,"datasets":[...],"output":[...]}. QueryServlet's rendering is reused for each
 * dataset and for each output value, so both match the query endpoint's encoding.
 */
package com.zenrelor.agent.http;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.zenrelor.agent.db.StoredProcedureResult;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class StoredProcedureResultJsonSerializer extends JsonSerializer<StoredProcedureResult> {
    @Override
    public void serialize(StoredProcedureResult result, JsonGenerator json, SerializerProvider serializerProvider) throws IOException {
        json.writeStartObject();
        json.writeFieldName("success");
        json.writeBoolean(true);
        json.writeFieldName("datasets");
        json.writeStartArray();
        for (List<Map<String, Object>> dataset : result.getDatasets()) {
            QueryServlet.renderResult(json, dataset);
        }
        json.writeEndArray();
        // The output field is left out entirely when there are no output parameters, instead of
        // being sent as an empty array.
        if (!result.getOutputParameters().isEmpty()) {
            json.writeFieldName("output");
            json.writeStartArray();
            for (Object value : result.getOutputParameters()) {
                QueryServlet.encodeJsonValue(json, value);
            }
            json.writeEndArray();
        }
        json.writeEndObject();
    }
}
