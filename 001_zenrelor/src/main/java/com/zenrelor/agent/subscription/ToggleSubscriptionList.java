/*
 * Wraps another subscription list behind an on/off switch that is read on every get call. When the
 * switch returns true, the wrapped list is queried. Otherwise nothing is fetched and a present but
 * empty list comes back, which callers can tell apart from the empty Optional that a failed web
 * fetch yields.
 */
package com.zenrelor.agent.subscription;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToggleSubscriptionList<T extends Subscription> implements SubscriptionList<T> {
    private final static Logger LOG = LoggerFactory.getLogger(ToggleSubscriptionList.class);

    private final SubscriptionList<T> wrapped;

    private final Supplier<Boolean> enabled;

    public ToggleSubscriptionList(SubscriptionList<T> wrapped, Supplier<Boolean> enabled) {
        this.wrapped = Objects.requireNonNull(wrapped);
        this.enabled = Objects.requireNonNull(enabled);
    }

    @Override
    public String subscriptionType() {
        return wrapped.subscriptionType();
    }

    @Override
    public Optional<List<T>> get() {
        var proceed = enabled.get();
        if (proceed) {
            return wrapped.get();
        }
        LOG.trace("Skipping subscriptions check for '{}', because no active profiles found", subscriptionType());
        return Optional.of(List.of());
    }

}
