/*
 * Wraps a Callable so each call runs inside a new OpenTelemetry span that is current while the
 * delegate runs, marks the span OK or ERROR, and always ends it.
 */
package com.zenrelor.agent.async;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.util.concurrent.Callable;

public class SpanProducingCallable<V> implements Callable<V> {

    private final Tracer tracer;
    private final String spanName;
    private final Callable<V> delegate;

    public SpanProducingCallable(Tracer tracer, String spanName, Callable<V> delegate) {
        this.tracer = tracer;
        this.spanName = spanName;
        this.delegate = delegate;
    }

    @Override
    public V call() throws Exception {
        // The parent is read from the context of the thread that runs call(), not the thread that
        // built this wrapper.
        Span span = tracer.spanBuilder(spanName)
            .setParent(Context.current())
            .startSpan();
        try (Scope ignored = span.makeCurrent()) {
            V result = delegate.call();
            span.setStatus(StatusCode.OK);
            return result;
        } catch (Throwable t) {
            span.recordException(t);
            span.setStatus(StatusCode.ERROR, t.getMessage());
            // Restores the interrupt flag, which is cleared when InterruptedException is thrown,
            // before rethrowing.
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw t;
        } finally {
            span.end();
        }
    }
}
