/*
 * call() runs the delegate through the DiagnosticContext captured in the constructor. The context
 * taken on the creating thread thus goes with the task to whichever thread runs it, such as an
 * AsyncExecutor worker.
 */
package com.zenrelor.agent.async;

import com.zenrelor.agent.DiagnosticContext;

import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Callable which preserves {@link DiagnosticContext} of thread which created it.
 */
public final class DiagnosticContextCallable<V> implements Callable<V> {
    private final Callable<V> delegate;
    private final DiagnosticContext diagnosticContext;

    public DiagnosticContextCallable(Callable<V> delegate) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        diagnosticContext = DiagnosticContext.capture();
    }

    @Override
    public V call() throws Exception {
        return diagnosticContext.call(delegate::call);
    }
}
