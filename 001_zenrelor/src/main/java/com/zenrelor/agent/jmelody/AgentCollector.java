/*
 * Samples agent traffic into three JRobin series on each timer period: the active request count
 * from the lookup table, and the inbound and outbound byte rates. Callers report byte counts
 * through the static addBytesCount, which adds to a shared immutable Statistics record. execute
 * swaps that record for a fresh one and divides its totals by the time since it was created.
 */
package com.zenrelor.agent.jmelody;

import com.zenrelor.agent.net.RequestLookupTable;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;

public final class AgentCollector extends AbstractJMDataCollector {

    public static final String AGENT_ACTIVE_REQUESTS = "agent.activeRequests";

    /**
     * Static, so byte counts from all callers land in one record, however many collector instances
     * exist.
     */
    private static final AtomicReference<Statistics> statistics = new AtomicReference<>(Statistics.pristine());
    private final RequestLookupTable lookupTable;

    public AgentCollector(RequestLookupTable lookupTable) {
        this.lookupTable = lookupTable;
    }

    public static void addBytesCount(long ic, long oc) {
        statistics.getAndUpdate((s) -> s.increment(ic, oc));
    }

    @Override
    protected boolean execute() {
        AdvancedMonitoringFilter filter = JMTools.getMonitoringFilter();
        // getAndUpdate returns the old record and installs a new one in a single step, so no count
        // is lost between reading and resetting. For example, 6000 inbound bytes over 12 s give
        // 500 bytes/s.
        Statistics state = statistics.getAndUpdate((s) -> Statistics.pristine());
        double periodSec = state.ageInSeconds();
        filter.addJRobinValue(AGENT_ACTIVE_REQUESTS, lookupTable.getActiveRequestCount());
        filter.addJRobinValue("agent.inboundRate", state.inboundBytes() / periodSec);
        filter.addJRobinValue("agent.outboundRate", state.outboundBytes() / periodSec);
        // Always true, so this task is never cancelled by its return value; the results of
        // addJRobinValue are not checked.
        return true;
    }

    @Override
    protected String getName() {
        return "Agent collector";
    }

    private record Statistics(long inboundBytes, long outboundBytes, Instant lastTime) {

        // keeps the period start so that rates are computed over the whole period
        Statistics increment(long deltaInboundBytes, long deltaOutboundBytes) {
            return new Statistics(
                    this.inboundBytes + deltaInboundBytes,
                    this.outboundBytes + deltaOutboundBytes,
                    this.lastTime
            );
        }

        double ageInSeconds() {
            return Duration.between(lastTime, Instant.now()).toMillis() / 1000.0;
        }

        static Statistics pristine() {
            return new Statistics(0, 0, Instant.now());
        }
    }
}
