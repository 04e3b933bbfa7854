/*
 * Specialises ContainersKeeper for subscriptions by always passing Subscription::url as its third
 * argument. The two constructors differ only in the last argument, a name or a
 * ScheduledExecutorService, which goes unchanged to the matching superclass constructor; starting
 * and destroying containers are left to the functions the caller supplies.
 */
package com.zenrelor.agent.subscription;

import com.zenrelor.agent.utils.ContainersKeeper;

import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;

public final class SubscriptionContainers<T, S extends Subscription> extends ContainersKeeper<T, S> {

    public SubscriptionContainers(Function<S, T> startNewContainer,
                                  Consumer<T> destroyContainer,
                                  String name) {
        super(startNewContainer, destroyContainer, Subscription::url, name);
    }

    public SubscriptionContainers(Function<S, T> startNewContainer,
                                  Consumer<T> destroyContainer,
                                  ScheduledExecutorService executorService) {
        super(startNewContainer, destroyContainer, Subscription::url, executorService);
    }

}
