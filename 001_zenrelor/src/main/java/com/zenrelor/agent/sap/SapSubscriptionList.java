/*
 * Fetches SAP subscriptions over HTTP through the generic WebSubscriptionList. The static create
 * method finishes the JWT from the given builder before construction, so every request made by the
 * list carries the signed token.
 */
package com.zenrelor.agent.sap;

import com.zenrelor.agent.jwt.JwtHolder;
import com.zenrelor.agent.subscription.WebSubscriptionList;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.web.client.RestOperations;

/**
 * SAP subscription list fetched over HTTP.
 */
public final class SapSubscriptionList extends WebSubscriptionList<SapSubscription> {
  public static SapSubscriptionList create(
          RestOperations outboundHttpClient, JwtHolder.Builder builder) {
    // The JWT gets the "zenrelor_st" claim with value "sap", matching subscriptionType.
    var jwt =
            builder.withClaim("zenrelor_st", "sap").build();

    return new SapSubscriptionList(outboundHttpClient, jwt);
  }

  /**
   * The anonymous ParameterizedTypeReference subclass keeps the generic type
   * Response<SapSubscription> at runtime, so the parent can decode responses into typed records.
   */
  SapSubscriptionList(RestOperations client, JwtHolder jwt) {
    super(client,
            new ParameterizedTypeReference<Response<SapSubscription>>() {
            },
            jwt);
  }

  @Override
  public String subscriptionType() {
    return "sap";
  }
}
