/*
 * Records HTTP request durations into Micrometer timers named "http.requests" in the global
 * registry. There is one timer per direction, service and status, created on first use and then
 * reused from a static cache.
 */
package com.zenrelor.agent.telemetry.metric;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class HttpMetrics {
    /**
     * Keys use record equality, so equal field values share a timer, and the map gains one entry
     * per new combination.
     */
    private static final ConcurrentMap<RequestDescriptor, Timer> cache = new ConcurrentHashMap<>();

    public record RequestDescriptor(String direction, String service, int status) {
        public static RequestDescriptor inbound(String service, int status)  {
            return new RequestDescriptor("inbound", service, status);
        }

        public static RequestDescriptor outbound(String service, int status)  {
            return new RequestDescriptor("outbound", service, status);
        }
    }

    private static Timer createTimer(RequestDescriptor descriptor) {
        // The status becomes a tag string, so 404 is tagged "404". The timer also publishes the
        // 90th, 95th and 99th percentiles.
        return Timer.builder("http.requests")
                .tags(
                        "direction", descriptor.direction(),
                        "service", descriptor.service(),
                        "status", Integer.toString(descriptor.status()))
                .publishPercentiles(0.90, 0.95, 0.99)
                .percentilePrecision(2)
                .register(Metrics.globalRegistry);
    }

    public static void trackRequest(RequestDescriptor descriptor, Duration duration) {
        // computeIfAbsent runs createTimer at most once per key even when threads race.
        Timer timer = cache.computeIfAbsent(descriptor, HttpMetrics::createTimer);
        timer.record(duration);
    }
}
