/*
 * Immutable subscription record bound to the JSON keys url, profile, msg_type and idoc_type. Its
 * explicit accessors repeat the @JsonProperty names, so reading and writing use the same
 * snake-case keys. url and profile also fulfil the Subscription interface.
 */
package com.zenrelor.agent.sap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenrelor.agent.subscription.Subscription;

/**
 * SAP subscription
 */
public record SapSubscription(
        @JsonProperty("url") String url,
        @JsonProperty("profile") String profile,
        @JsonProperty("msg_type") String messageType,
        @JsonProperty("idoc_type") String idocType
) implements Subscription {

        @Override
        @JsonProperty("url")
        public String url() {
                return url;
        }

        @Override
        @JsonProperty("profile")
        public String profile() {
                return profile;
        }

        @JsonProperty("msg_type")
        public String messageType() {
                return messageType;
        }

        @JsonProperty("idoc_type")
        public String idocType() {
                return idocType;
        }
}
