/*
 * Publishes a gauge "instance.info" whose value is always 0.0. The information it carries is in
 * its tags: JVM vendor and version, OS name, version and architecture, and the agent version from
 * Config.
 */
package com.zenrelor.agent.telemetry.metric;

import com.zenrelor.agent.Config;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

public final class InstanceMetrics implements MeterBinder {

    @Override
    public void bindTo(MeterRegistry registry) {
        Gauge.builder("instance.info", () -> 0.0d)
                .description("On-prem agent instance runtime info")
                .tags(
                        "jvm.vendor", System.getProperty("java.vm.vendor"),
                        "jvm.version", System.getProperty("java.vm.version"),
                        "os.name", System.getProperty("os.name"),
                        "os.version", System.getProperty("os.version"),
                        "os.arch", System.getProperty("os.arch"),
                        "opa.version", Config.getVersion())
                .register(registry);
    }

}
