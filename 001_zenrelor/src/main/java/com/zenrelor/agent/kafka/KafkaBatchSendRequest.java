/*
 * Asks for a batch of keyed messages with headers to be sent, with optional partition and key and
 * value formats and schema ids; Jackson uses snake_case names, e.g. key_schema_id.
 */
package com.zenrelor.agent.kafka;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;
import java.util.Map;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record KafkaBatchSendRequest(
    Integer partition,
    KafkaDataFormat keyType,
    Integer keySchemaId,
    KafkaDataFormat valueType,
    Integer valueSchemaId,
    List<KafkaBatchSendRequest.Message> messages) {

  public record Message(String key, String value, Map<String, List<String>> headers) {}
}
