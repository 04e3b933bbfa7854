/*
 * Jackson-bound record to produce, with key and value held as strings and a per-field type telling
 * whether the string is plain text or Base64-encoded bytes. getKey and getValue return the decoded
 * form. validated rejects byte payloads that lack a schema id. The aliases "type", "schema_id" and
 * "message" also fill the value fields.
 */
package com.zenrelor.agent.kafka;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.Base64Variants;

import java.util.List;
import java.util.Map;

public class KafkaMessage {
    @JsonProperty("key_type")
    KafkaDataFormat keyType;

    @JsonProperty("key_schema_id")
    Integer keySchemaId;

    @JsonProperty("key")
    String key;

    @JsonProperty("value_type")
    @JsonAlias("type")
    KafkaDataFormat valueType;

    @JsonProperty("value_schema_id")
    @JsonAlias("schema_id")
    Integer valueSchemaId;

    @JsonProperty("value")
    @JsonAlias("message")
    String value;

    @JsonProperty
    Map<String, List<String>> headers;

    /**
     * Null stays null; BYTES is decoded with Jackson's default Base64 variant into a byte[]; any
     * other format, including a null one, returns the string unchanged.
     */
    private static Object get(String s, KafkaDataFormat f) {
        if (s == null) {
            return s;
        }
        return f == KafkaDataFormat.BYTES ? Base64Variants.getDefaultVariant().decode(s) : s;
    }

    public Object getKey() {
        return get(key, keyType);
    }

    public Object getValue() {
        return get(value, valueType);
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    /**
     * The key is checked first, so a message failing both checks reports only the key error;
     * returning this allows chaining.
     */
    public KafkaMessage validated() {
        if (key != null && keyType == KafkaDataFormat.BYTES && keySchemaId == null) {
            throw new IllegalStateException("key_schema_id must be specified");
        } else if (value != null && valueType == KafkaDataFormat.BYTES && valueSchemaId == null) {
            throw new IllegalStateException("value_schema_id must be specified");
        }
        return this;
    }
}
