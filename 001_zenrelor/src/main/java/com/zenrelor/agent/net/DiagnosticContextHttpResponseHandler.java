/*
 * Wraps another response handler so that each callback (head, body part, completion, failure) is
 * run through the diagnostic context captured when the wrapper was built, so callbacks fired later
 * or on other threads run within the creator's context.
 */
package com.zenrelor.agent.net;

import com.zenrelor.agent.DiagnosticContext;
import com.zenrelor.agent.http.connector.ConnectorHttpResponseHandler;

import java.nio.ByteBuffer;
import java.util.Objects;

import org.springframework.http.HttpHeaders;

public final class DiagnosticContextHttpResponseHandler implements ConnectorHttpResponseHandler {
    private final ConnectorHttpResponseHandler delegate;
    private final DiagnosticContext diagnosticContext;

    public DiagnosticContextHttpResponseHandler(ConnectorHttpResponseHandler delegate) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        // Captured once, on the constructing thread; every later callback reuses this snapshot
        // rather than whatever context its own thread holds.
        diagnosticContext = DiagnosticContext.capture();
    }

    @Override
    public void onHead(int status, final String reason, final HttpHeaders headers) {
        diagnosticContext.run(() -> delegate.onHead(status, reason, headers));
    }

    @Override
    public void onBodyPart(final ByteBuffer part) {
        diagnosticContext.run(() -> delegate.onBodyPart(part));
    }

    @Override
    public void completed() {
        diagnosticContext.run(delegate::completed);
    }

    @Override
    public void failed(final Throwable failure) {
        diagnosticContext.run(() -> delegate.failed(failure));
    }
}
