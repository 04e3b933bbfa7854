/*
 * Bridges one relayed HTTP exchange: a caller drives the outgoing request through doInRequest, and
 * the connector client's response callbacks become protocol frames on the AgentRequestContext.
 * Both handlers are wrapped in diagnostic-context decorators. The response handler is built first
 * because the connector client needs it to create the inner request. Shared atomic state tracks
 * byte counts, whether the request body was completed, and whether the exchange was closed; close
 * runs at most once, locks the context and fires the close callback. Request-side failures go to
 * the response handler's failed method, and terminate lets the owner abort the exchange early.
 */
package com.zenrelor.agent.net;

import com.google.common.util.concurrent.Runnables;
import com.google.protobuf.ByteString;
import com.zenrelor.agent.config.ServiceProfileRequest;
import com.zenrelor.agent.http.connector.ConnectorHttpClient;
import com.zenrelor.agent.http.connector.ConnectorHttpRequestHandler;
import com.zenrelor.agent.http.connector.ConnectorHttpResponseHandler;
import com.zenrelor.agent.telemetry.metric.HttpMetrics;

import io.vertx.core.MultiMap;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

public final class AgentRequest implements ServiceProfileRequest {
    private static final Logger LOG = LoggerFactory.getLogger(AgentRequest.class);
    private final Instant start;
    private final AgentRequestContext context;
    private final RequestId requestId;
    private final ConnectorHttpRequestHandler request;
    private final ConnectorHttpResponseHandler response;
    /**
     * The byte counters only feed the log lines; requestSize counts every written buffer,
     * including buffers rejected after completion.
     */
    private final AtomicInteger requestSize = new AtomicInteger(0);
    private final AtomicInteger responseSize = new AtomicInteger(0);
    /**
     * completed is set once by complete() and gates later writes and the release in completed();
     * closed makes close() idempotent.
     */
    private final AtomicBoolean completed = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Starts null and holds "METHOD uri" once start runs, then gets ": status reason" appended by
     * onHead; the failure log falls back to "Request" while it is null.
     */
    private final AtomicReference<String> requestToLog = new AtomicReference<>();
    /**
     * Both callbacks default to no-ops, so terminate and close work before onTerminate or onClose
     * are called.
     */
    private volatile Runnable abortCallback = Runnables.doNothing();
    private volatile Runnable closeCallback = Runnables.doNothing();

    public AgentRequest(AgentRequestContext context, RequestId requestId, ConnectorHttpClient httpClient) {
        this.context = context;
        this.requestId = requestId;
        this.start = Instant.now();
        final var responseHandler = new DiagnosticContextHttpResponseHandler(new ConnectorHttpResponseHandler() {
            @Override
            public void onHead(int status, String reason, HttpHeaders headers) {
                // An AtomicReference formats as its current value, so "GET /x" becomes "GET /x:
                // 200 OK" here.
                requestToLog.set("%s: %d %s".formatted(requestToLog, status, reason));

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Started response {} with {} headers, elapsed {}", requestToLog, headers.size(), elapsedString());
                }

                // Spring headers are copied into a case-insensitive Vert.x multimap, and each
                // value of a repeated header is kept as its own entry.
                var responseHeaders = io.vertx.core.MultiMap.caseInsensitiveMultiMap();
                headers.forEach(responseHeaders::add);
                context.head(status,  reason, responseHeaders);
            }

            @Override
            public void onBodyPart(ByteBuffer part) {
                var size = part.remaining();

                if (LOG.isTraceEnabled()) {
                    LOG.trace("Writing {} bytes into response", size);
                }

                responseSize.addAndGet(size);
                // copyFrom copies the buffer's remaining bytes into the frame payload.
                context.body(ByteString.copyFrom(part));
            }

            @Override
            public void completed() {
                // end flushes the close frame and locks the context before close() runs, so the
                // lock inside close changes nothing for the stream.
                context.end();
                LOG.info("Got response: {}, elapsed {}, body {}", requestToLog, elapsedString(), FileUtils.byteCountToDisplaySize(responseSize.get()));
                close();

                // Releases the request only when complete() never ran, that is, when the response
                // finished before the request body was ended.
                if (!completed.get()) {
                    request.release();
                }

                // Metrics use context.statusCode(), which is -1 if no head was ever written.
                HttpMetrics.trackRequest(
                        HttpMetrics.RequestDescriptor.inbound(httpClient.nameForLogging(), context.statusCode()),
                        elapsed()
                );
            }

            @Override
            public void failed(Throwable failure) {
                LOG.warn("{} failed due to unknown exception, elapsed {}", ObjectUtils.firstNonNull(requestToLog.get(), "Request"), elapsedString(), failure);
                // A locked context means end or close already ran, so no error can be framed; the
                // failure is only logged and not counted in the metrics.
                if (context.isLocked()) {
                    LOG.warn("HTTP network request failure, but response already committed?");
                    return;
                }

                try {
                    var fullMessage = Objects.requireNonNullElse(failure.getMessage(), "unexpected error");

                    // Once a head is out, the status can no longer change, so the failure is sent
                    // as an agent error frame; close then locks the stream without an end frame.
                    if (context.hasHead()) {
                        context.error("Request error: " + fullMessage);
                    } else {
                        // Without a head, a synthetic 520 response is written: the status text
                        // keeps at most 300 characters with each CR and LF turned into a space,
                        // e.g. "bad\r\nhost" becomes "bad  host", while the body carries the full
                        // message.
                        String shortenedMessage = StringUtils.substring(fullMessage, 0, 300);
                        String statusMessage = RegExUtils.replaceAll(shortenedMessage, "[\r\n]", " ");
                        byte[] body = fullMessage.getBytes(StandardCharsets.UTF_8);

                        var headers = io.vertx.core.MultiMap.caseInsensitiveMultiMap();
                        headers.add("Content-Type", "text/plain");
                        // Content-Length is the UTF-8 byte count, so a message "é" gives 2, not 1.
                        headers.add("Content-Length", Integer.toString(body.length));
                        context.head(520, statusMessage, headers);
                        context.body(ByteString.copyFrom(body));
                        context.end();
                    }

                    close();
                } catch (Exception e) {
                    LOG.warn("Failed on processing a channel exception", e);
                }

                HttpMetrics.trackRequest(
                        HttpMetrics.RequestDescriptor.inbound(httpClient.nameForLogging(), context.statusCode()),
                        elapsed()
                );
            }
        });

        this.request = new DiagnosticContextHttpRequestHandler(
                new ConnectorHttpRequestHandler() {
                    // Created when this handler is constructed, binding the inner connector
                    // request to the wrapped response handler.
                    final ConnectorHttpRequestHandler internal = httpClient.createRequest(responseHandler);

                    @Override
                    public void start(HttpMethod method, URI uri, HttpHeaders headers) {
                        requestToLog.set("%s %s".formatted(method, uri));

                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Started request {} with {} headers", requestToLog, headers.size());
                        }

                        // AgentNonRecoverableException propagates to the caller; any other start
                        // failure is reported through the response handler, which writes a 520
                        // response or an error frame.
                        try {
                            internal.start(method, uri, headers);
                        } catch (AgentNonRecoverableException e) {
                            throw e;
                        } catch (Exception e) {
                            response.failed(e);
                        }
                    }

                    @Override
                    public void write(ByteBuffer buffer) {
                        var size = buffer.remaining();

                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Writing {} bytes into request", size);
                        }
                        requestSize.getAndAdd(size);

                        // Writes after complete() are turned into a failure instead of reaching
                        // the connector.
                        if (completed.get()) {
                            response.failed(new IllegalStateException("Cannot append new data since request has been ended"));
                        } else {
                            try {
                                internal.write(buffer);
                            } catch (Exception e) {
                                response.failed(e);
                            }
                        }
                    }

                    @Override
                    public void complete() {
                        // compareAndSet makes repeated complete() calls no-ops, so the connector
                        // request is completed at most once; a failure inside still leaves
                        // completed set.
                        if (completed.compareAndSet(false, true)) {
                            try {
                                internal.complete();
                                LOG.info("Sent request: {}, elapsed {}, body {}", requestToLog, elapsedString(), FileUtils.byteCountToDisplaySize(requestSize.get()));
                            } catch (Exception e) {
                                response.failed(e);
                            }
                        }
                    }

                    @Override
                    public void cancel() {
                        LOG.info("Cancelling request: {}, elapsed {}", requestToLog, elapsedString());
                        internal.cancel();
                    }

                    @Override
                    public void release() {
                        internal.release();
                    }
                });
        this.response = responseHandler;
    }

    public RequestId getId() {
        return requestId;
    }

    public void onClose(Runnable closeCallback) {
        this.closeCallback = closeCallback;
    }

    @Override
    public void onTerminate(Runnable abortCallback) {
        this.abortCallback = abortCallback;
    }

    @FunctionalInterface
    public interface CheckedRunnable {
        void run() throws Exception;
    }

    /**
     * Runs once per exchange; locking first makes any later head, body, end or error throw unless
     * ignoreRemaining was set.
     */
    private void close() {
        if (closed.compareAndSet(false, true)) {
            context.lock();
            closeCallback.run();
        }
    }

    private String elapsedString() {
        // Duration.toString gives e.g. "PT1M2.5S", which becomes "1m2.5s".
        return StringUtils.removeStart(elapsed().toString(), "PT").toLowerCase();
    }

    private Duration elapsed() {
        return Duration.between(start, Instant.now());
    }

    /**
     * The consumer receives the wrapped request handler, so its calls go through the logging,
     * counting and failure routing above.
     */
    public void doInRequest(Consumer<ConnectorHttpRequestHandler> consumer) {
        consumer.accept(request);
    }

    /**
     * stopRequest runs the abort callback and cancels the request even when a response head has
     * already been written. Without it, an exchange with a head is left untouched.
     */
    public void terminate(boolean stopRequest) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Aborting request: {} ({} bytes)", requestToLog, requestSize.get());
        }

        if (stopRequest) {
            try {
                abortCallback.run();
            } catch (Exception e) {
                LOG.error("Exception while calling aborting callback", e);
            }
        }

        // Before a head has been written, the exchange is always closed here, whatever stopRequest
        // is.
        if (!context.isResponseStarted()) {
            try {
                // head returns silently if ignoreRemaining was already set; otherwise the 500 head
                // goes out, and ignoreRemaining then drops whatever the connector still delivers.
                context.head(500, "Disconnected from gateway", io.vertx.core.MultiMap.caseInsensitiveMultiMap());
                context.ignoreRemaining();
                request.cancel();
            } catch (IllegalStateException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("terminate(): Ignoring failure on sending last chance error: {}", e.toString());
                }
            }

            close();
        } else if (stopRequest) {
            try {
                // With a head already written, only the rest of the stream is dropped, since no
                // new status can be sent.
                context.ignoreRemaining();
                request.cancel();
            } catch (IllegalStateException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("terminate(): Ignoring failure on sending last chance error: {}", e.toString());
                }
            }

            close();
        }
    }
}
