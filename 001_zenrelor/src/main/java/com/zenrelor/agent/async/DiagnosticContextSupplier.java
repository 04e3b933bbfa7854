/*
 * Supplier counterpart of DiagnosticContextCallable: each get() of the delegate runs through the
 * context captured at construction on the creating thread. ProcessExecution wraps its output
 * collector with it.
 */
package com.zenrelor.agent.async;

import com.zenrelor.agent.DiagnosticContext;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Supplier which preserves {@link DiagnosticContext} of thread which created it.
 */
public final class DiagnosticContextSupplier<T> implements Supplier<T> {
    private final Supplier<T> delegate;
    private final DiagnosticContext diagnosticContext;

    public DiagnosticContextSupplier(Supplier<T> delegate) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        diagnosticContext = DiagnosticContext.capture();
    }

    @Override
    public T get() {
        return diagnosticContext.call(delegate::get);
    }
}
