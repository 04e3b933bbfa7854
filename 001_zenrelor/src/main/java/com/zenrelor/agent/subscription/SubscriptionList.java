/*
 * Source of subscriptions of one named type; get supplies them wrapped in an Optional.
 */
package com.zenrelor.agent.subscription;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

public interface SubscriptionList<T extends Subscription> extends Supplier<Optional<List<T>>> {

    String subscriptionType();

}
