/*
 * Contract for tracking an asynchronous task and raising an alarm once it outlives a timeout.
 */
package com.zenrelor.agent.async.watchdog;

import java.time.Duration;

public interface AsyncTaskWatchdog {
    void register(WatchdogTask task, Duration alarmTimeout);
}
