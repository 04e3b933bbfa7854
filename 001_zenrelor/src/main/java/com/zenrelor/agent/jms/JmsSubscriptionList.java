/*
 * Fetches JMS subscriptions over HTTP through the shared WebSubscriptionList logic under the type
 * "jms". create adds that type as the zenrelor_st claim on the JWT before building the list, and
 * subscriptionType reports the same constant.
 */
package com.zenrelor.agent.jms;

import com.zenrelor.agent.jwt.JwtHolder;
import com.zenrelor.agent.subscription.WebSubscriptionList;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.web.client.RestOperations;

public final class JmsSubscriptionList extends WebSubscriptionList<JmsSubscription> {
  private static final String JMS_SUBSCRIPTION_TYPE = "jms";

  public static JmsSubscriptionList create(RestOperations outboundHttpClient, JwtHolder.Builder builder) {
    JwtHolder jwt = builder.withClaim("zenrelor_st", JMS_SUBSCRIPTION_TYPE).build();
    return new JmsSubscriptionList(outboundHttpClient, jwt);
  }

  private JmsSubscriptionList(RestOperations outboundHttpClient, JwtHolder jwt) {
    super(
      outboundHttpClient,
      new ParameterizedTypeReference<>() {},
      jwt);
  }

  @Override
  public String subscriptionType() {
    return JMS_SUBSCRIPTION_TYPE;
  }
}
