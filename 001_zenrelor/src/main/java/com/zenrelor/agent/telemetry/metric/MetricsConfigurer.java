/*
 * At bean initialization, sets up Micrometer's global registry. Every meter is tagged with the
 * runtime session id, each supplied registry is added as a child, and then each binder registers
 * its meters. destroy closes the global registry.
 */
package com.zenrelor.agent.telemetry.metric;

import com.zenrelor.agent.RuntimeMetadata;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.util.Collection;
import java.util.Objects;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class MetricsConfigurer implements InitializingBean, DisposableBean {
    private final Collection<MeterRegistry> registries;
    private final Collection<MeterBinder> binders;

    public MetricsConfigurer(Collection<MeterRegistry> registries, Collection<MeterBinder> binders) {
        this.registries = Objects.requireNonNull(registries, "registries");
        this.binders = Objects.requireNonNull(binders, "binders");
    }

    @Override
    public void afterPropertiesSet() {
        // Common tags must be configured before binders register meters, or those meters would
        // lack "session.id".
        Metrics.globalRegistry.config().commonTags("session.id", RuntimeMetadata.INSTANCE.getSessionId().toString());
        // Children are added before binding so the binders' meters also appear in these
        // registries.
        registries.forEach(Metrics.globalRegistry::add);
        binders.forEach(binder -> binder.bindTo(Metrics.globalRegistry));
    }

    @Override
    public void destroy() throws Exception {
        Metrics.globalRegistry.close();
    }
}
