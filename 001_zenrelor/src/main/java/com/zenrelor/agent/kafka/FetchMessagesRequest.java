package com.zenrelor.agent.kafka;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

/**
 *
 * @param flowId flow id
 * @param count max number of records allowed to fetch in one response
 * @param lastSeenOffsets last seen offsets with partition number
 */
public record FetchMessagesRequest(
        @JsonProperty(value = "flow_id") int flowId,
        @JsonProperty Integer count,
        @Nullable @JsonProperty(value = "last_seen_offsets") List<PartitionOffset> lastSeenOffsets) {

    // a missing count means no limit
    public Integer count() {
        // The accessor replaces the record component, so callers never see null. An explicit
        // value, including 0, is passed through unchanged.
        return count == null ? Integer.MAX_VALUE : count;
    }
}
