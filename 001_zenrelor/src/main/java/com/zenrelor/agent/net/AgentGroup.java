/*
 * Treats several Agent instances as one lifecycle unit. init sets each up in order; start starts
 * them and rolls back on failure; stop stops all of them and calls its callback once the last one
 * reports. Queries aggregate: the group is running or available when any agent is, and its state
 * is the least agent state in AgentState's declaration order.
 */
package com.zenrelor.agent.net;

import com.zenrelor.agent.ZenrelorLifecycle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentGroup implements ZenrelorLifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(AgentGroup.class);
    private final Agent[] agents;

    public AgentGroup(Agent... agents) {
        this.agents = agents;
    }

    @PostConstruct
    public void init() {
        for (Agent a : agents) {
            // An AgentNonRecoverableException from one agent stops the loop, so later agents are
            // left uninitialised.
            a.init();
        }
    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public void start() {
        // Remembers the first failure and the agents started before it, so only those are rolled
        // back.
        Exception ex = null;
        var started = new ArrayList<Agent>();
        for (Agent a : agents) {
            try {
                a.start();
                started.add(a);
            } catch (Exception e) {
                ex = e;
                break;
            }
        }
        if (ex != null) {
            for (Agent a : started) {
                // Only agents still running are stopped, each through the blocking stop, before
                // the failure is rethrown.
                if (a.isRunning()) {
                    try {
                        a.stop();
                    } catch (Exception e) {
                        LOG.error("Error stopping agent", e);
                    }
                }
            }
            // The original exception becomes the cause of the thrown AgentNonRecoverableException.
            throw new AgentNonRecoverableException(ex);
        }
    }

    @Override
    public boolean isRunning() {
        for (Agent agent : agents) {
            if (agent.isRunning()) {
                return true;
            }
        }
        return false;
    }

    public boolean isAvailable() {
        for (Agent agent : agents) {
            if (agent.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gracefully closes all agent connections on worker threads
     *
     * @param callback to be invoked when all agents of the group have stopped
     */
    @Override
    public void stop(Runnable callback) {
        // Counts agents still to report. Each agent's callback decrements it, and only the one
        // that reaches zero runs the group callback.
        var counter = new AtomicInteger(agents.length);
        LOG.info("Agent group is about to stop...");
        for (Agent agent : agents) {
            agent.stop(() -> {
                var count = counter.decrementAndGet();
                if (count == 0) {
                    LOG.info("Agent group stopped.");
                    // The group callback runs on whichever thread completes the last agent's stop:
                    // the caller's thread for agents that never ran, otherwise the thread
                    // finishing that agent's shutdown.
                    callback.run();
                } else {
                    LOG.info("{} agent(s) more to stop...", count);
                }
            });
        }
    }

    public AgentState getState() {
        // Picks the smallest state by enum order. For example, agents in CONNECTED and
        // DISCONNECTED give whichever of the two is declared first. An empty group throws
        // IllegalStateException.
        return Stream.of(agents)
                .map(Agent::getState)
                .min(Comparator.naturalOrder())
                .orElseThrow(IllegalStateException::new);
    }

    public final int size() {
        return agents.length;
    }
}
