/*
 * Wraps a composite of the W3C trace context and W3C baggage propagators behind one shared
 * instance, and forwards fields, inject and extract to it unchanged.
 */
package com.zenrelor.agent.telemetry.trace.propagation;

import io.opentelemetry.api.baggage.propagation.W3CBaggagePropagator;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.context.propagation.TextMapSetter;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

/**
 * The agent's propagator: W3C trace context (traceparent, tracestate) and W3C baggage. Extract
 * returns the given context unchanged when the carrier holds none of these fields.
 */
public final class ZenrelorTracePropagator implements TextMapPropagator {
    private static final ZenrelorTracePropagator INSTANCE = new ZenrelorTracePropagator();

    /**
     * The composite keeps this order: inject writes traceparent and tracestate before baggage, and
     * extract lets each propagator add its part to the context in turn.
     */
    private final TextMapPropagator delegate = TextMapPropagator.composite(
            W3CTraceContextPropagator.getInstance(), W3CBaggagePropagator.getInstance());

    private ZenrelorTracePropagator() {
    }

    public static ZenrelorTracePropagator getInstance() {
        return INSTANCE;
    }

    @Override
    public Collection<String> fields() {
        return delegate.fields();
    }

    @Override
    public <C> void inject(Context context, @Nullable C carrier, TextMapSetter<C> setter) {
        // The carrier may be null and is passed on as is; what happens then is left to the W3C
        // propagators.
        delegate.inject(context, carrier, setter);
    }

    @Override
    public <C> Context extract(Context context, @Nullable C carrier, TextMapGetter<C> getter) {
        return delegate.extract(context, carrier, getter);
    }
}
