/*
 * Wraps a ConnectorHttpRequestHandler so that every call to it runs inside the DiagnosticContext
 * captured when the wrapper was built.
 */
package com.zenrelor.agent.net;

import com.zenrelor.agent.DiagnosticContext;
import com.zenrelor.agent.http.connector.ConnectorHttpRequestHandler;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Objects;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

public final class DiagnosticContextHttpRequestHandler
        implements ConnectorHttpRequestHandler
{
    private final ConnectorHttpRequestHandler delegate;
    private final DiagnosticContext diagnosticContext;

    public DiagnosticContextHttpRequestHandler(ConnectorHttpRequestHandler delegate) {
        // A null delegate fails here with a NullPointerException that names delegate.
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        // Captured once, so start, write, complete, cancel and release all run in this same
        // context, whatever context is current when they are called.
        diagnosticContext = DiagnosticContext.capture();
    }

    @Override
    public void start(HttpMethod method, URI uri, HttpHeaders headers)
    {
        diagnosticContext.run(() -> delegate.start(method, uri, headers));
    }

    @Override
    public void write(ByteBuffer body)
    {
        diagnosticContext.run(() -> delegate.write(body));
    }

    @Override
    public void complete()
    {
        diagnosticContext.run(delegate::complete);
    }

    @Override
    public void cancel()
    {
        diagnosticContext.run(delegate::cancel);
    }

    @Override
    public void release()
    {
        diagnosticContext.run(delegate::release);
    }
}
