/*
 * Traces one outbound HTTP request as a parent span with sibling child spans for the phases
 * connecting, sending, waiting for headers and downloading. The connector calls the on* callbacks
 * in that lifecycle order. Each transition ends the current child, starts the next one and stores
 * it in currentSubSpan, which is how onFailure and onRelease know which child to close.
 * wrapResponseHandler feeds the response-side events in by recording each connector callback
 * before forwarding it.
 */
package com.zenrelor.agent.telemetry.trace.instrumentation;

import com.zenrelor.agent.http.connector.ConnectorHttpResponseHandler;
import com.zenrelor.agent.telemetry.trace.SpanOps;
import com.zenrelor.agent.telemetry.trace.propagation.HttpHeadersTextMapGetter;
import com.zenrelor.agent.telemetry.trace.propagation.ZenrelorTracePropagator;
import com.zenrelor.agent.utils.TextUtils;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Context;
import io.opentelemetry.semconv.HttpAttributes;

import java.net.URI;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

public class HttpClientRequestInstrumentation{

    private static final Logger LOG = LoggerFactory.getLogger(HttpClientRequestInstrumentation.class);

    /**
     * Set by onStart from the monotonic clock and used only for the elapsed times in log messages.
     */
    private long startNanos;
    /**
     * Root context and invalid spans are placeholders: until onStart runs, the callbacks act on
     * no-op spans instead of failing on null.
     */
    private Context context = Context.root();
    private Span span = Span.getInvalid();
    private Span connectSubSpan = Span.getInvalid();
    private Span sendRequestSubSpan = Span.getInvalid();
    private Span waitingResponseHeadersSubSpan = Span.getInvalid();
    private Span downloadResponseSubSpan = Span.getInvalid();
    /**
     * Refers to whichever child phase is in progress, so onFailure and onRelease can end it.
     */
    private Span currentSubSpan = Span.getInvalid();

    public void onStart(HttpMethod method, URI uri, HttpHeaders headers) {
        startNanos = System.nanoTime();
        LOG.debug("Starting {} request to {}", method, uri);
        // The parent context is extracted from trace headers already on the request, layered on
        // top of Context.current().
        this.context = ZenrelorTracePropagator.getInstance()
                .extract(Context.current(), headers, new HttpHeadersTextMapGetter());
        // The span name is the method and the full URI joined by a space.
        this.span = SpanOps.startSpan(this.context, "%s %s".formatted(method, uri));
        // Every child is started under the parent span, not under the previous child, so the
        // phases appear as siblings.
        this.connectSubSpan = SpanOps.startSpan(this.context.with(this.span), "Connecting");
        this.currentSubSpan = this.connectSubSpan;
    }

    public void onConnected() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Connected {} after start", TextUtils.formatNanos((System.nanoTime() - startNanos)));
        }
        this.connectSubSpan.setStatus(StatusCode.OK);
        this.connectSubSpan.end();
        this.sendRequestSubSpan = SpanOps.startSpan(this.context.with(this.span), "Sending request");
        this.currentSubSpan = this.sendRequestSubSpan;
    }

    public void onRequestBodyWriteStart(int length) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Writing body {} bytes started {} after start", length, TextUtils.formatNanos(System.nanoTime() - startNanos));
        }
        // The body length is recorded as the long attribute out.bytes on the sending phase.
        this.sendRequestSubSpan.addEvent("Request body write started", Attributes.of(AttributeKey.longKey("out.bytes"), (long) length));
    }

    public void onRequestBodyWriteSuccess() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Writing body bytes completed {} after start", TextUtils.formatNanos((System.nanoTime() - startNanos)));
        }
        this.sendRequestSubSpan.addEvent("Request body write success");
    }

    public void onRequestComplete() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Request sending completed {} after start", TextUtils.formatNanos((System.nanoTime() - startNanos)));
        }
        this.sendRequestSubSpan.setStatus(StatusCode.OK);
        this.sendRequestSubSpan.end();
        // The request is fully written, so the time until headers arrive counts as the waiting
        // phase.
        this.waitingResponseHeadersSubSpan = SpanOps.startSpan(this.context.with(this.span), "Waiting for server response");
        this.currentSubSpan = this.waitingResponseHeadersSubSpan;
    }

    public void onResponseHeadersReceived(int statusCode) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Response headers received {} after start", TextUtils.formatNanos((System.nanoTime() - startNanos)));
        }
        // The status code goes only on the parent. The waiting phase is marked OK whatever the
        // code is, so a 500 response still produces OK child statuses.
        this.span.setAttribute(HttpAttributes.HTTP_RESPONSE_STATUS_CODE, statusCode);
        this.waitingResponseHeadersSubSpan.setStatus(StatusCode.OK);
        this.waitingResponseHeadersSubSpan.end();
        this.downloadResponseSubSpan = SpanOps.startSpan(this.context.with(this.span), "Content download");
        this.currentSubSpan = this.downloadResponseSubSpan;
    }

    public void onResponseBodyPartReceived(long length) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Response body part {} bytes received {} after start", length, TextUtils.formatNanos(System.nanoTime() - startNanos));
        }
        this.downloadResponseSubSpan.addEvent("Response body part received", Attributes.of(AttributeKey.longKey("in.bytes"), length));
    }

    public void onResponseDownloadComplete() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Response downloading completed {} after start", TextUtils.formatNanos((System.nanoTime() - startNanos)));
        }
        this.downloadResponseSubSpan.addEvent("Response reading finished");
        this.downloadResponseSubSpan.setStatus(StatusCode.OK);
        this.downloadResponseSubSpan.end();
        // The parent is marked OK whenever the download completes, independent of the HTTP status
        // code recorded earlier.
        this.span.setStatus(StatusCode.OK);
        this.span.end();
    }

    /**
     * Both the phase in progress and the parent get ERROR with the exception message. The
     * exception itself is recorded only on the child.
     */
    public void onFailure(Throwable failure) {
        LOG.warn("An error occurred {} after start", TextUtils.formatNanos(System.nanoTime() - startNanos));
        this.currentSubSpan.setStatus(StatusCode.ERROR, failure.getMessage());
        this.currentSubSpan.recordException(failure);
        this.currentSubSpan.end();
        this.span.setStatus(StatusCode.ERROR, failure.getMessage());
        this.span.end();
    }

    public void onRelease() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Connection released {} after start", TextUtils.formatNanos(System.nanoTime() - startNanos));
        }
        // Ends the current child and the parent without setting a status. The release event is
        // added before the parent ends so that it belongs to the span.
        this.currentSubSpan.end();
        this.span.addEvent("Connection released");
        this.span.end();
    }

    /**
     * Response-side phases are recorded only if the connector uses the returned handler in place
     * of the delegate.
     */
    public ConnectorHttpResponseHandler wrapResponseHandler(ConnectorHttpResponseHandler delegate) {
        return new InstrumentingDelegatingConnectorHttpResponseHandler(delegate);
    }

    /**
     * Each callback updates the spans first and then forwards to the delegate. For example, in
     * completed both spans end before delegate.completed runs, so the delegate's own work is not
     * included in the download timing.
     */
    private class InstrumentingDelegatingConnectorHttpResponseHandler implements ConnectorHttpResponseHandler {
        private final ConnectorHttpResponseHandler delegate;

        InstrumentingDelegatingConnectorHttpResponseHandler(ConnectorHttpResponseHandler delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onHead(int status, String reason, HttpHeaders headers) {
            HttpClientRequestInstrumentation.this.onResponseHeadersReceived(status);
            delegate.onHead(status, reason, headers);
        }

        @Override
        public void onBodyPart(ByteBuffer part) {
            // Reports the buffer's capacity rather than its remaining bytes, so in.bytes reflects
            // the buffer size.
            HttpClientRequestInstrumentation.this.onResponseBodyPartReceived(part.capacity());
            delegate.onBodyPart(part);
        }

        @Override
        public void completed() {
            HttpClientRequestInstrumentation.this.onResponseDownloadComplete();
            delegate.completed();
        }

        @Override
        public void failed(Throwable failure) {
            HttpClientRequestInstrumentation.this.onFailure(failure);
            delegate.failed(failure);
        }
    }
}
