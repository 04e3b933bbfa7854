/*
 * Keeps at most one consumer per flow id in a concurrent map, and put refuses a second, different
 * consumer for a flow that is already present. Lookups return null when a flow has no consumer,
 * and remove drops the entry; operations log at trace level.
 */
package com.zenrelor.agent.kafka;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.kafka.clients.consumer.Consumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Store the consumers for flows, one consumer per flow.
 */
public class ConsumerRegistry<C extends Consumer<Object, Object>> {
    private static final Logger LOG = LoggerFactory.getLogger(ConsumerRegistry.class);

    /**
     * key: flow-id
     * value: consumer of the flow
     */
    private final Map<Integer, C> registry = new ConcurrentHashMap<>();

    @SuppressWarnings("UnusedReturnValue")
    public C put(@Nonnull KafkaSubscription subscription, @Nonnull C consumer) {
        Objects.requireNonNull(subscription);
        Objects.requireNonNull(consumer);

        // putIfAbsent makes the check and the insert one atomic step. Re-adding the same consumer
        // instance succeeds, while a different one throws and the existing entry stays.
        C prev = registry.putIfAbsent(subscription.flowId(), consumer);
        if (prev != null && prev != consumer) {
            throw new IllegalStateException("Can not have multiple consumers for the same flow_id=" + subscription.flowId());
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("Added consumer {} for {}", consumer, subscription);
        }
        return consumer;
    }

    @Nullable
    public C get(@Nonnull KafkaSubscription subscription) {
        // Delegates to getByFlowId, so only the subscription's flow id matters for the lookup.
        return getByFlowId(Objects.requireNonNull(subscription).flowId());
    }

    @Nullable
    public C getByFlowId(int flowId) {
        C consumer = registry.get(flowId);
        if (LOG.isTraceEnabled()) {
            LOG.trace("Retrieved entry for flow_id={}: {}", flowId, consumer);
        }
        return consumer;
    }

    public void remove(@Nonnull KafkaSubscription subscription) {
        Integer flowId = Objects.requireNonNull(subscription).flowId();
        if (flowId != null) {
            // Removing a flow that has no entry does nothing beyond logging a null entry.
            C entry = registry.remove(flowId);
            if (LOG.isTraceEnabled()) {
                LOG.trace("Removed consumer for flow_id={}: {}", flowId, entry);
            }
        }
    }
}
