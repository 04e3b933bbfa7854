/*
 * Fetches Kafka subscriptions over HTTP through the shared WebSubscriptionList logic, using a
 * token tagged for the kafka type; create builds that token first and then the list.
 */
package com.zenrelor.agent.kafka;

import com.zenrelor.agent.jwt.JwtHolder;
import com.zenrelor.agent.subscription.WebSubscriptionList;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.web.client.RestOperations;

public final class KafkaSubscriptionList extends WebSubscriptionList<KafkaSubscription> {

    /**
     * Every token built here carries the claim zenrelor_st=kafka, the same value subscriptionType
     * returns.
     */
    public static KafkaSubscriptionList create(RestOperations outboundHttpClient, JwtHolder.Builder builder) {
        JwtHolder jwt = builder
            .withClaim("zenrelor_st", "kafka")
            .build();
        return new KafkaSubscriptionList(outboundHttpClient, jwt);
    }

    KafkaSubscriptionList(RestOperations outboundHttpClient, JwtHolder jwt) {
        // The anonymous ParameterizedTypeReference subclass keeps the full generic type at
        // runtime, so the parent can read responses as Response of KafkaSubscription despite
        // erasure.
        super(
            outboundHttpClient,
            new ParameterizedTypeReference<Response<KafkaSubscription>>() {},
            jwt
        );
    }

    @Override
    public String subscriptionType() {
        return "kafka";
    }

}
