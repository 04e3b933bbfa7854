/*
 * Periodically pushes a snapshot of a PrometheusMeterRegistry over HTTP. afterPropertiesSet
 * schedules a task on one daemon thread. Each run scrapes the registry, stamps every sample with
 * the current time, renders it in the Prometheus text format 0.0.4 and POSTs it to "/v2/metrics"
 * through the given RestOperations. destroy shuts the scheduler down.
 */
package com.zenrelor.agent.telemetry.metric;

import com.google.common.collect.Streams;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.prometheus.client.Collector;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.time.Duration;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.web.client.RestOperations;

public class PrometheusMetricsExporter implements InitializingBean, DisposableBean {
    private static final Logger LOG = LoggerFactory.getLogger(PrometheusMetricsExporter.class);
    /**
     * Content type of the text format that TextFormat.write004 produces.
     */
    private static final MediaType MEDIA_TYPE = MediaType.valueOf("text/plain; version=0.0.4; charset=utf-8");

    private final PrometheusMeterRegistry registry;
    private final Duration interval;
    private final RestOperations httpClient;
    private final ScheduledThreadPoolExecutor scheduler;

    public PrometheusMetricsExporter(PrometheusMeterRegistry registry, Duration interval, RestOperations httpClient) {
        this.interval = interval;
        this.httpClient = httpClient;
        this.registry = registry;
        // One worker thread, named "telemetry-sender-" plus a counter; as a daemon it does not
        // keep the JVM alive.
        this.scheduler = new ScheduledThreadPoolExecutor(1, new ThreadFactoryBuilder().setDaemon(true).setNameFormat("telemetry-sender-%d").build());
    }

    /**
     * Copies each family and sample, replacing any existing timestamp with
     * System.currentTimeMillis(). The clock is read per sample, so stamps within one push can
     * differ slightly. The whole snapshot is built as lists before the enumeration is returned.
     */
    private Enumeration<Collector.MetricFamilySamples> scrap() {
        return Collections.enumeration(
                Streams.stream(registry.getPrometheusRegistry().metricFamilySamples().asIterator())
                        .map(family -> new Collector.MetricFamilySamples(
                                family.name,
                                family.unit,
                                family.type,
                                family.help,
                                family.samples.stream().map(sample -> new Collector.MetricFamilySamples.Sample(sample.name, sample.labelNames, sample.labelValues, sample.value, System.currentTimeMillis())).toList()
                        ))
                        .toList()
        );
    }

    private void pushMetrics() throws IOException {
        Enumeration<Collector.MetricFamilySamples> metrics = scrap();
        StringWriter writer = new StringWriter();
        TextFormat.write004(writer, metrics);
        String body = writer.toString();

        // The response is read as a plain Object and otherwise ignored. Failures surface as
        // exceptions to the scheduled task.
        httpClient.exchange(
                RequestEntity.post("/v2/metrics").contentType(MEDIA_TYPE).body(body),
                Object.class
        );
    }

    @Override
    public void afterPropertiesSet() {
        LOG.info("Initializing exporter: {}", this);

        // The first push runs immediately. Each later run starts one interval after the previous
        // one ends, so slow pushes never overlap; an interval of 30 s gives a 30000 ms delay.
        // Exceptions are caught because one escaping a periodic task would stop every later run.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                pushMetrics();
            } catch (Exception e) {
                LOG.warn("Failed to push metrics", e);
            }
        }, 0, interval.toMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void destroy() throws Exception {
        // Lets a push already in progress finish but does not wait for it; by the executor's
        // default policy, no further runs start.
        scheduler.shutdown();
    }

    @Override
    public String toString() {
        // Shows only the interval, for the initialization log line.
        return "TelemetryExporter{" +
                "interval=" + interval +
                '}';
    }
}
