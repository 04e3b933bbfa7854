/*
 * Forcibly ends the JVM when a shutdown outlasts its timeout. start launches a daemon thread that
 * sleeps for the timeout. It then logs the active request count from the context's
 * RequestLookupTable bean and the stack of every live non-daemon thread, and finally calls
 * Runtime.halt(1). Interrupting the thread during the sleep cancels the halt.
 */
package com.zenrelor.agent;

import com.google.common.collect.Maps;
import com.zenrelor.agent.net.RequestLookupTable;

import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ConfigurableApplicationContext;

class Watchdog implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(Watchdog.class);

  private final ConfigurableApplicationContext context;
  private final Duration timeout;

  public Watchdog(ConfigurableApplicationContext context, Duration timeout) {
    this.context = context;
    this.timeout = timeout;
  }

  @Override
  public void run() {
      RequestLookupTable rlt;
    LOG.info("Waiting for completion with {}s timeout...", timeout.toSeconds());

    try {
      Thread.sleep(timeout.toMillis());
        // Gives rlt a definite value, because the lookup below can fail and leave it unassigned.
        rlt = null;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return;
    }

    try {
        // If the context cannot supply the bean, the BeansException is swallowed and the request
        // count is logged as 0.
        rlt = context.getBean(RequestLookupTable.class);
    } catch (BeansException e) {
        //ignore
    }

    try {
        Map<Thread, StackTraceElement[]> aliveThreadToTraceMap =
                Maps.filterKeys(Thread.getAllStackTraces(), thread -> thread.isAlive() && !thread.isDaemon());
        LOG.warn(
                "Stopping system forcefully due to shutdown timeout reached; {} request(s) still active; {} active non-daemon threads",
                (rlt == null) ? 0 : rlt.getActiveRequestCount(),
                aliveThreadToTraceMap.size()
        );

        aliveThreadToTraceMap.forEach((thread, trace) -> LOG.warn(
                "Detected active non-daemon thread [{}@{}] {}:\n{}",
                thread.getName(),
                thread.getId(),
                thread.getState(),
                (trace.length > 0)
                        ? Stream.of(trace)
                                .map(element -> "\tat " + element)
                                .collect(Collectors.joining("\n"))
                        : "\tempty stacktrace"
        ));
    } finally {
        LOG.warn("Stopping system forcefully due to shutdown timeout reached; No active requests found");
        // halt skips shutdown hooks, so the process exits with status 1 even when graceful
        // shutdown is stuck. Because it sits in finally, it runs even if the diagnostic logging
        // throws.
        Runtime.getRuntime().halt(1);
    }
  }

  public static void start(ConfigurableApplicationContext context, Duration timeout) {
    Thread thread = new Thread(new Watchdog(context, timeout));
    // Daemon, so the watchdog itself does not keep the JVM alive once every other thread has
    // ended.
    thread.setDaemon(true);
    thread.setName("shutdown-watchdog");

    thread.start();
  }
}
