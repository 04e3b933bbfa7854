/*
 * Holds fetched Kafka records for JSON output, together with a boolean serialized as has_more.
 */
package com.zenrelor.agent.kafka;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nonnull;

public record FetchMessagesResponse(
        @Nonnull @JsonProperty List<KafkaRecord> records,
        @JsonProperty(value = "has_more") boolean hasMore) {

    /**
     * Returns an immutable empty list with has_more false.
     */
    @SuppressWarnings("unused")
    public static FetchMessagesResponse empty() {
        return new FetchMessagesResponse(List.of(), false);
    }
}
