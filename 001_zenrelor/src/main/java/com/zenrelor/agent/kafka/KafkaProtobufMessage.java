/*
 * Pairs a JSON-encoded message with its schema id.
 */
package com.zenrelor.agent.kafka;

public record KafkaProtobufMessage(String json, int schemaId) { }
