/*
 * Holds one Kafka subscription bound from snake_case JSON properties, adds a topic check to the
 * shared Subscription validation, and picks the consumer group id.
 */
package com.zenrelor.agent.kafka;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenrelor.agent.subscription.Subscription;

import java.util.Objects;

public record KafkaSubscription(
    @JsonProperty("url") String url,
    @JsonProperty("trigger_type") String triggerType,
    @JsonProperty("flow_id") Integer flowId,
    @JsonProperty("profile") String profile,
    @JsonProperty("topic") String topic,
    @JsonProperty("partition") Integer partition,
    @JsonProperty("group") String group,
    @JsonProperty("auto_offset") String autoOffset
) implements Subscription {

    @Override
    public void validate() {
        Subscription.super.validate();
        Objects.requireNonNull(topic, "Missing topic");

    }

    public String consumerGroupId() {
        // A null group falls back to the flow id, so flowId 42 gives "42"; when both are null the
        // result is null.
        return Objects.toString(group, flowId == null ? null : String.valueOf(flowId));
    }

}
