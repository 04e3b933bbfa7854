/*
 * Spring SmartLifecycle base that looks up each component's phase by its exact runtime class in a
 * fixed table. It forbids the synchronous stop(), leaving stop(Runnable) to implementers, and
 * isAvailable defaults to isRunning.
 */
package com.zenrelor.agent;

import com.zenrelor.agent.async.AsyncExecutor;
import com.zenrelor.agent.async.ProcessExecutor;
import com.zenrelor.agent.http.Server;
import com.zenrelor.agent.net.AgentGroup;
import com.zenrelor.agent.net.VertxHttpClient;
import com.zenrelor.agent.sap.SubscriptionMonitor;

import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.springframework.context.SmartLifecycle;

public interface ZenrelorLifecycle extends SmartLifecycle {
    /**
     * Spring starts lower phases first and stops them last. So ProcessExecutor (-1) starts first
     * and stops last, and AgentGroup (8000) starts last and stops first.
     */
    Map<Class<?>, Integer> phases = Map.of(
            Server.class, 100,
            AgentGroup.class, 8000,
            VertxHttpClient.class, 2000,
            ProcessExecutor.class, -1,
            AsyncExecutor.class, 900,
            SubscriptionMonitor.class, 3000
    );

    @Override
    default int getPhase() {
        // The lookup uses getClass(), so a subclass of a listed class finds no entry. 0 doubles as
        // the missing marker, so a listed class cannot use phase 0.
        int phase = phases.getOrDefault(getClass(), 0);
        if (phase == 0)
            throw new IllegalStateException("There is no phase for class '%s'".formatted(getClass().getCanonicalName()));

        return phase;
    }

    /**
     * Whether the component serves requests now; the availability health checks read it.
     */
    default boolean isAvailable() {
        return isRunning();
    }

    @Override
    default void stop() {
        throw new NotImplementedException("Only async stop(Runnable) is supported.");
    }
}
