/*
 * Filters a wrapped subscription list, keeping only the entries whose validate call returns
 * without an exception. Rejected entries are logged at warn with the exception message, and the
 * stack trace is logged at debug. An empty Optional from the wrapped list passes through
 * unchanged, so filtering never turns a failed fetch into an empty list.
 */
package com.zenrelor.agent.subscription;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidatedSubscriptionList<T extends Subscription> implements SubscriptionList<T> {

    private final static Logger LOG = LoggerFactory.getLogger(Subscription.class);

    private final SubscriptionList<T> supplier;

    public ValidatedSubscriptionList(SubscriptionList<T> supplier) {
        this.supplier = supplier;
    }

    @Override
    public String subscriptionType() {
        return supplier.subscriptionType();
    }

    @Override
    public Optional<List<T>> get() {
        return supplier.get().map(xs -> xs.stream().filter(this::validate).toList());
    }

    private boolean validate(T subscription) {
        try {
            subscription.validate();
        } catch (Exception e) {
            LOG.warn("Could not validate {} {}: {}",
                    subscription.getClass().getSimpleName(),
                    subscription,
                    e.getMessage());
            LOG.debug("Stacktrace:", e);
            return false;
        }

        return true;
    }

}
