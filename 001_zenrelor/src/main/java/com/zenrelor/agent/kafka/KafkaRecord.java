/*
 * Consumed record in the shape posted to the webhook, with the value serialized as "message" and
 * the schemas as "key_schema" and "schema". Built from a ConsumerRecord, with header bytes turned
 * into UTF-8 strings grouped by key.
 */
package com.zenrelor.agent.kafka;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;

public record KafkaRecord(
        @JsonProperty String topic,
        @JsonProperty Object key,
        @JsonProperty("message") Object value,
        @JsonProperty int partition,
        @JsonProperty long offset,
        @JsonProperty long timestamp,
        @JsonProperty int size,
        @JsonProperty("key_schema") String keySchema,
        @JsonProperty("schema") String valueSchema,
        @JsonProperty Map<String, List<String>> headers) {
    /**
     * Leaves the key schema null.
     */
    public KafkaRecord(ConsumerRecord<Object, Object> record, String valueSchema) {
        this(record, null, valueSchema);
    }

    /**
     * size is the serialized key size plus value size; Kafka reports -1 for a null key or value,
     * so such a record counts -1 for that part.
     */
    public KafkaRecord(ConsumerRecord<?, ?> record, String keySchema, String valueSchema) {
        this(
                record.topic(),
                record.key(),
                record.value(),
                record.partition(),
                record.offset(),
                record.timestamp(),
                record.serializedKeySize() + record.serializedValueSize(),
                keySchema,
                valueSchema,
                transformHeaders(record.headers())
        );
    }

    /**
     * Headers sharing a key collect into one list in arrival order; a null header value becomes a
     * null entry, so two "trace" headers a and b give trace=[a, b].
     */
    private static Map<String, List<String>> transformHeaders(Headers headers) {
        HashMap<String, List<String>> ret = new HashMap<>();
        for (Header h : headers) {
            String k = h.key();
            String v = h.value() == null ? null : new String(h.value(), StandardCharsets.UTF_8);
            ret.computeIfAbsent(k, _k -> new ArrayList<>()).add(v);
        }
        return ret;
    }

    @Override
    public String toString() {
        // Needs non-null headers; the ConsumerRecord constructors always supply a map, rendered as
        // {k=[v1,v2]}.
        var hdrs = headers.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue().stream().collect(Collectors.joining(",", "[", "]")))
                .collect(Collectors.joining(",", "{", "}"));
        return String.format(
                "{%s[%d], offset=%d, timestamp=%d, size=%d, key=%s, value=%s, keySchema=%s, valueSchema=%s, headers=%s}",
                topic, partition, offset, timestamp, size, key, value, keySchema, valueSchema, hdrs
        );
    }
}
