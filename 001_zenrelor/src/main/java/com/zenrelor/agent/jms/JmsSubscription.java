/*
 * Holds one JMS subscription read from JSON: a url, the connection profile name, and the
 * destination and its type to listen on.
 */
package com.zenrelor.agent.jms;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenrelor.agent.subscription.Subscription;

import java.util.Objects;

public record JmsSubscription(
  @JsonProperty("url") String url,
  @JsonProperty("profile") String profile,
  @JsonProperty("destination") String destination,
  @JsonProperty("destination_type") JmsDestinationType destinationType) implements Subscription {

  @Override
  @SuppressWarnings("java:S2638")
  public void validate() {
    // The base checks run first; destination and then destinationType must be non-null, each
    // failing with NullPointerException and its own message.
    Subscription.super.validate();
    Objects.requireNonNull(destination, "Missing destination");
    Objects.requireNonNull(destinationType, "Missing destinationType");
  }
}
