/*
 * Creates OpenTelemetry spans in two ways. startSpan opens a live child span that the caller ends.
 * addSpan writes an already finished span from a Timing, backdating its start by the measured time
 * so that its length matches the timing.
 */
package com.zenrelor.agent.telemetry.trace;

import com.zenrelor.agent.doctor.Timing;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;

import java.text.NumberFormat;
import java.text.ParseException;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Span helpers on the tracer of the global OpenTelemetry instance. Until an SDK is registered
 * there, the tracer is a no-op and the spans record nothing.
 */
public final class SpanOps {
    private static final String INSTRUMENTATION_NAME = "com.zenrelor.agent";

    private SpanOps() {
    }

    /**
     * The tracer is looked up on every call, so an SDK registered after startup is used from then on.
     */
    private static Tracer tracer() {
        return GlobalOpenTelemetry.getTracer(INSTRUMENTATION_NAME);
    }

    /**
     * Starts a span named name as a child of the span in parent. The caller ends it.
     */
    public static Span startSpan(Context parent, String name) {
        return tracer().spanBuilder(name).setParent(parent).startSpan();
    }

    public static void addSpan(Timing timing, String name) {
        addSpan(timing, name, Attributes.empty());
    }

    /**
     * Records the interval measured by timing as a finished child span of the current context. The
     * timing is stopped, and its elapsed time is placed so that the span ends now.
     */
    public static void addSpan(Timing timing, String name, Attributes attributes) {
        // The end instant is taken before the text is parsed, so the span ends at the moment
        // addSpan was entered and parsing time is not counted.
        Instant end = Instant.now();
        long elapsedMillis;
        // The parsed number of seconds is multiplied by 1000 and rounded. For example, "1.234"
        // under an English locale gives 1.234 s, which is 1234 ms, so the span starts 1234 ms
        // before end.
        try {
            // Timing.elapsed formats seconds with three decimals in the default format locale.
            elapsedMillis = Math.round(NumberFormat.getInstance(Locale.getDefault(Locale.Category.FORMAT))
                    .parse(timing.elapsed()).doubleValue() * 1000);
        } catch (ParseException e) {
            // Text whose start the locale's number format cannot read becomes an unchecked
            // exception naming the span, and no span is recorded.
            throw new IllegalStateException("Unreadable elapsed time of " + name, e);
        }
        Span span = tracer().spanBuilder(name)
                .setParent(Context.current())
                .setStartTimestamp(end.minusMillis(elapsedMillis))
                .setAllAttributes(attributes)
                .startSpan();
        // The status is always OK, and the end is given in milliseconds to match the millisecond
        // precision of the start.
        span.setStatus(StatusCode.OK);
        span.end(end.toEpochMilli(), TimeUnit.MILLISECONDS);
    }
}
