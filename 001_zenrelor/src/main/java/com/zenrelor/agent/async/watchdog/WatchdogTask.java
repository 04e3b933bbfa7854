/*
 * Exposes the timestamps and assigned worker that the watchdog reads to detect stuck tasks.
 */
package com.zenrelor.agent.async.watchdog;

import java.time.Instant;
import java.util.Optional;

public interface WatchdogTask {
    String id();

    Instant createdOn();
    Optional<Instant> finishedAt();
    Optional<Worker> worker();

    record Worker(Instant assignedAt, Thread thread) {}
}
