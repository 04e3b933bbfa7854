/*
 * Concurrent registry of in-flight AgentRequests keyed by RequestId, with three states. ACTIVE
 * accepts registrations; STOPPING, set by stop, still allows lookups while existing requests
 * drain; STOPPED, set by destroy, rejects lookups too. Entries leave the map only through the
 * onClose callback installed at registration, which is what lets the polling in awaitTermination
 * reach zero. A gauge exposes the map size.
 */
package com.zenrelor.agent.net;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Metrics;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class RequestLookupTableImpl implements RequestLookupTable, InitializingBean, DisposableBean {

    private static final Logger LOG = LoggerFactory.getLogger(RequestLookupTableImpl.class);

    private final ConcurrentMap<RequestId, AgentRequest> requests = new ConcurrentHashMap<>();
    private final AtomicReference<State> state = new AtomicReference<>(State.ACTIVE);

    @Override
    public void stop() {
        // Only the ACTIVE to STOPPING transition happens here; repeated calls, or calls after
        // destroy, change nothing.
        if (state.compareAndSet(State.ACTIVE, State.STOPPING)) {
            LOG.info("Request reactor is about to stop...");
        }
    }

    @Override
    public void awaitTermination() {
        final var current = state.get();
        if (current == State.STOPPED) {
            return;
        }
        // A call while still ACTIVE is rejected, since new registrations could keep the count
        // above zero.
        if (current != State.STOPPING) {
            throw new IllegalStateException("Stop the service before calling to awaitTermination()");
        }
        try {
            int counter = 0;
            while (getActiveRequestCount() > 0) {
                Thread.sleep(100);
                counter++;
                // Polls every 100 ms, so a warning is logged about every 15 seconds (150 polls)
                // while requests remain.
                if (counter % 150 == 0) {
                    LOG.warn("Request reactor is about to stop, but there are still {} request(s) active", getActiveRequestCount());
                }
            }
            LOG.info("Request reactor stopped.");
        } catch (InterruptedException e) {
            LOG.warn("Request reactor stop interrupted.");
            // Restores the interrupt flag so callers still see the interruption; the method then
            // returns without waiting for the remaining requests.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void afterPropertiesSet() {
         Gauge.builder("request.lookup.table.size", requests::size)
                 .description("Request lookup table running requests")
                 .baseUnit("requests")
                 .register(Metrics.globalRegistry);
    }

    @Override
    public void destroy() throws Exception {
        // Moves straight to STOPPED from any state, without waiting for active requests.
        state.set(State.STOPPED);
        final var count = getActiveRequestCount();
        if (count == 0) {
            LOG.info("Request reactor destroyed.");
        } else {
            LOG.warn("Request reactor destroyed having {} active request(s).", count);
        }
    }

    private void ensureNotStopped() {
        if (state.get() == State.STOPPED) {
            throw new IllegalStateException("Request reactor is currently: " + state.get());
        }
    }

    private void ensureActive() {
        if (state.get() != State.ACTIVE) {
            throw new IllegalStateException("Request reactor is currently: " + state.get());
        }
    }

    @Override
    public boolean isActive() {
        return state.get() == State.ACTIVE;
    }

    @Override
    public boolean isStopped() {
        return state.get() == State.STOPPED;
    }

    @Override
    public void terminateAllRequests() {
        if (!requests.isEmpty()) {
            LOG.info("{} active request(s) terminated", requests.size());
        }
        // Requests are not removed here; they leave the map only when their close callback fires.
        requests.values().forEach(request -> request.terminate(false));
    }

    @Override
    public void register(AgentRequest request) {
        ensureActive();

        final var requestId = request.getId();
        // The close hook removes the entry by id, so a closed request frees its slot and lowers
        // the active count.
        request.onClose(() -> requests.remove(requestId));
        requests.put(requestId, request);
    }

    @Override
    public AgentRequest find(RequestId requestId) {
        // Lookups stay allowed during STOPPING, so in-flight requests can still be found while the
        // table drains.
        ensureNotStopped();
        return requests.get(requestId);
    }

    @Override
    public boolean isProcessing(RequestId requestId) {
        return requests.containsKey(requestId);
    }

    @Override
    public int getActiveRequestCount() {
        return requests.size();
    }

    enum State { ACTIVE, STOPPING, STOPPED }
}
