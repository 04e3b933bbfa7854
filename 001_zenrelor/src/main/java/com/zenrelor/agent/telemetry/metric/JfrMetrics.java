/*
 * Turns JDK Flight Recorder events into Micrometer meters. The constructor opens a
 * RecordingStream, and bindTo enables each event with the configured period and attaches a
 * handler. Handlers update counters, timers, or atomic holders that gauges read.
 * afterPropertiesSet starts the stream asynchronously and destroy closes it.
 */
package com.zenrelor.agent.telemetry.metric;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public final class JfrMetrics implements MeterBinder, InitializingBean, DisposableBean {
    private static final Logger LOG = LoggerFactory.getLogger(JfrMetrics.class);

    private final Duration interval;
    /**
     * One stream carries every event enabled here and is closed only in destroy.
     */
    private final RecordingStream stream;

    public JfrMetrics(Duration interval) {
        this.interval = Objects.requireNonNull(interval, "interval");
        this.stream = new RecordingStream();
    }

    private void registerEvent(String jfrEventName, Consumer<RecordedEvent> action) {
        // Every event gets the same period and no stack traces.
        stream.enable(jfrEventName).withoutStackTrace().withPeriod(interval);
        stream.onEvent(jfrEventName, action);
    }

    /**
     * Each I/O event adds its byte field to a counter and its duration to a timer named with
     * ".duration" appended. A jdk.SocketRead event with bytesRead 512 adds 512 to jvm.socket.read.
     */
    private void registerIoEvent(MeterRegistry registry, String jfrEventName, String jfrEventBytesField, String metricName) {
        Counter bytesCounter = Counter.builder(metricName).baseUnit("bytes").register(registry);
        Timer durationTimer = Timer.builder(metricName + ".duration").register(registry);
        registerEvent(jfrEventName, event -> {
            bytesCounter.increment(event.getLong(jfrEventBytesField));
            durationTimer.record(event.getDuration());
        });
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        registerIoEvent(registry, "jdk.SocketRead", "bytesRead", "jvm.socket.read");
        registerIoEvent(registry, "jdk.FileRead", "bytesRead", "jvm.file.read");
        registerIoEvent(registry, "jdk.SocketWrite", "bytesWritten", "jvm.socket.write");
        registerIoEvent(registry, "jdk.FileWrite", "bytesWritten", "jvm.file.write");
        // Counts one per handshake event; nothing from the event itself is read.
        Counter tlsHandshakesCounter = Counter.builder("jvm.tls.handshake").register(registry);
        registerEvent("jdk.TLSHandshake", event -> tlsHandshakesCounter.increment());

        // Only logs the shutdown reason and the thread that raised it; no meter is created.
        registerEvent("jdk.Shutdown", event ->
                LOG.info("Terminating due to '{}' from thread '{}'", event.getString("reason"), event.getThread("eventThread").getJavaName())
        );

        // Gauges report the last value a handler stored, and 0 before the first event arrives.
        AtomicLong rssSize = new AtomicLong();
        registerEvent("jdk.ResidentSetSize", event -> rssSize.set(event.getLong("size")));
        Gauge.builder("process.memory.used", rssSize::get).baseUnit("bytes").register(registry);
        AtomicLong usedSize = new AtomicLong();
        AtomicLong totalSize = new AtomicLong();
        // Used and total are taken from the same event, so each pair of values describes one
        // sample.
        registerEvent("jdk.PhysicalMemory", event -> {
            usedSize.set(event.getLong("usedSize"));
            totalSize.set(event.getLong("totalSize"));
        });
        Gauge.builder("system.memory.used", usedSize::get).baseUnit("bytes").register(registry);
        Gauge.builder("system.memory.total", totalSize::get).baseUnit("bytes").register(registry);
    }

    @Override
    public void afterPropertiesSet() {
        // startAsync returns at once. Handlers run on the stream's own thread, which is why the
        // gauge values sit in AtomicLongs.
        stream.startAsync();
        LOG.debug("JFR metrics streaming started");
    }

    @Override
    public void destroy() throws Exception {
        // Stops event delivery; the meters stay registered and keep their last values.
        stream.close();
        LOG.debug("JFR metrics streaming stopped");
    }
}
