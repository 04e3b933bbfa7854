/*
 * Fetches subscriptions from the server over HTTP, for subclasses that supply the typed response
 * reference and the subscription type. Each get call sends a GET to URL_PATH with the token from
 * the JwtHolder and takes the list from the response's result field. Any failure, or a response
 * without a body, yields an empty Optional instead of an exception, so a caller that polls
 * repeatedly keeps going.
 */
package com.zenrelor.agent.subscription;

import com.zenrelor.agent.jwt.JwtHolder;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.RequestEntity;
import org.springframework.util.Assert;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;

public abstract class WebSubscriptionList<T extends Subscription> implements SubscriptionList<T> {
    public final static String SUBSCRIPTION_TYPE_CLAIM_KEY = "zenrelor_st";

    public static final String URL_PATH = "/on_prem_api/subscriptions";
    private static final Logger LOG = LoggerFactory.getLogger(WebSubscriptionList.class);

    private final ParameterizedTypeReference<Response<T>> responseTypeRef;

    private final JwtHolder jwt;

    private final RestOperations outboundHttpClient;

    /**
     * All three arguments are required; Assert.notNull throws IllegalArgumentException on null.
     */
    protected WebSubscriptionList(
            RestOperations outboundHttpClient,
            ParameterizedTypeReference<Response<T>> responseTypeRef,
            JwtHolder jwt
    ) {
        Assert.notNull(outboundHttpClient, "outbound HTTP client cannot be null");
        Assert.notNull(responseTypeRef, "subscription list response type cannot be null");
        Assert.notNull(jwt, "JWT holder cannot be null");

        this.outboundHttpClient = outboundHttpClient;
        this.responseTypeRef = responseTypeRef;
        this.jwt = jwt;
    }

    @Override
    public Optional<List<T>> get() {
        var st = subscriptionType();
        try {
            LOG.trace("Requesting {} subscription list from {}", st, URL_PATH);
            var request = RequestEntity.get(URL_PATH)
                    .header("Authorization", "Token " + jwt.token())
                    .build();
            var response = outboundHttpClient.exchange(request, responseTypeRef).getBody();

            // A missing body counts as a failure, not as an empty list.
            if (response == null) {
                LOG.warn("Received empty response for {} subscription(s)", st);
                return Optional.empty();
            }
            var result = response.result;
            if (LOG.isTraceEnabled()) {
                var subs = result.stream().map(Objects::toString).collect(Collectors.joining(",", "[", "]"));
                LOG.trace("Received {} {} subscription(s): {}", result.size(), st, subs);
            }

            return Optional.of(result);
        } catch (RestClientException e) {
            LOG.warn("Failed to obtain {} subscription list: {}", st, e.toString());
            return Optional.empty();
        } catch (Exception e) {
            LOG.error("Failed to obtain {} subscription list", st, e);
            return Optional.empty();
        }
    }

    /**
     * Body shape the client converts the reply into; the subscriptions sit under a single result
     * field.
     */
    protected record Response<T extends Subscription>(List<T> result) { }
}
