/*
 * Holds a JSON string together with an integer schema id.
 */
package com.zenrelor.agent.kafka;

public record AdaptiveSerializerMessage(String json, int schemaId) {
}
