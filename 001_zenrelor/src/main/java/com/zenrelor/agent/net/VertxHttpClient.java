/*
 * Adapts a Vert.x HttpClient to the connector request and response handler interfaces and to a
 * start/stop lifecycle. The constructor builds one Vertx instance and one client from
 * caller-supplied options, always forcing SSL on, pipelining off, a 1 MiB maximum chunk size and
 * activity logging. Each handler returned by createRequest must have start() called first, because
 * start() issues the request and stores the future that write(), complete(), cancel() and
 * release() chain onto. The response head, body chunks, end and errors are forwarded to the
 * supplied response handler. stop() closes the client and the Vertx instance only on the move out
 * of RUNNING.
 */
package com.zenrelor.agent.net;

import com.zenrelor.agent.ZenrelorLifecycle;
import com.zenrelor.agent.http.UriOps;
import com.zenrelor.agent.http.connector.ConnectorHttpClient;
import com.zenrelor.agent.http.connector.ConnectorHttpRequestHandler;
import com.zenrelor.agent.http.connector.ConnectorHttpResponseHandler;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpConnection;
import io.vertx.core.http.RequestOptions;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

public class VertxHttpClient implements ZenrelorLifecycle, ConnectorHttpClient {

    private static final Logger LOG = LoggerFactory.getLogger(VertxHttpClient.class);

    private final Vertx vertx;
    private final HttpClient httpClient;

    /**
     * Lifecycle state, changed by start() and stop() through atomic compare operations so that
     * concurrent calls cannot both make the same transition.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.INITIAL);

    public VertxHttpClient(Supplier<HttpClientOptions> httpClientOptions) {
        Objects.requireNonNull(httpClientOptions);

        HttpClientOptions overrides = httpClientOptions.get();

        // The copy constructor keeps every setting from the supplier, and the setters below then
        // override those four whatever the supplier chose.
        HttpClientOptions options = new HttpClientOptions(overrides)
            .setSsl(true)
            .setPipelining(false)
            .setMaxChunkSize(1024 * 1024) // 1M
            .setLogActivity(true);

        if (overrides.getNonProxyHosts() != null) {
            options.setNonProxyHosts(overrides.getNonProxyHosts());
        }

        if (overrides.getProxyOptions() != null) {
            options.setProxyOptions(overrides.getProxyOptions());
        }

        // One Vertx instance belongs to this client and is closed in stop(); exceptions Vert.x
        // reports as unhandled are only logged.
        vertx = Vertx.vertx(new VertxOptions());
        vertx.exceptionHandler(exc -> {
            LOG.error("Unexpected vertx error", exc);
        });

        httpClient = vertx.createHttpClient(options);
    }

    @Override
    public ConnectorHttpRequestHandler createRequest(ConnectorHttpResponseHandler responseHandler) {
        return new ConnectorHttpRequestHandler() {

            // Null until start() runs, so calling write, complete, cancel or release earlier
            // throws NullPointerException.
            private Future<HttpClientRequest> requestFuture;

            @Override
            public void start(HttpMethod method, URI uri, HttpHeaders headers) {
                // vertx-http require uri relative to host parameter.
                // thus, 'uri' that are passed to start() is a fully qualified uri containing host:port

                RequestOptions options = new RequestOptions();
                // Maps by constant name, e.g. Spring PATCH becomes the Vert.x PATCH method.
                options.setMethod(io.vertx.core.http.HttpMethod.valueOf(method.name()));

                options.setHost(uri.getHost());
                int port = uri.getPort();
                if (port != -1) {
                    // otherwise the default port is used
                    options.setPort(port);
                }

                // SSL is decided per request from the scheme, so an "http" URI is sent in plain
                // text even though the client options enable SSL.
                options.setSsl("https".equalsIgnoreCase(uri.getScheme()));

                options.setURI(UriOps.buildRelativeUri(uri));

                // Each value of a multi-valued header is added separately, so repeated headers
                // survive, and names match case-insensitively.
                MultiMap requestHeaders = MultiMap.caseInsensitiveMultiMap();
                headers.forEach(requestHeaders::add);

                options.setHeaders(requestHeaders);

                requestFuture = httpClient.request(options);

                // Failure to connect, to send or to receive the response head all end in
                // responseHandler.failed.
                Future<HttpClientResponse> responseFuture = requestFuture.compose(HttpClientRequest::response);
                responseFuture.onSuccess(response -> {
                        HttpHeaders responseHeaders = new HttpHeaders();

                        response.headers().forEach(header -> {
                            responseHeaders.add(header.getKey(), header.getValue());
                        });

                        // Callbacks reach the handler in order: onHead, then onBodyPart for each
                        // chunk, then completed or failed.
                        responseHandler.onHead(response.statusCode(), response.statusMessage(), responseHeaders);

                        response
                            .handler(buffer -> responseHandler.onBodyPart(ByteBuffer.wrap(buffer.getBytes())))
                            .endHandler(finish -> responseHandler.completed())
                            .exceptionHandler(responseHandler::failed);

                    })
                    .onFailure(responseHandler::failed);
            }

            @Override
            public void write(ByteBuffer body) {
                // The bytes are copied through a duplicate so the caller's buffer position is not
                // moved, and because the actual write may run later, once the request future
                // completes.
                byte[] bytes = new byte[body.remaining()];
                body.duplicate().get(bytes);
                requestFuture.compose(request -> request.write(Buffer.buffer(bytes)))
                    .onFailure(responseHandler::failed);
            }

            @Override
            public void complete() {
                // Ends the request body; writes chained earlier on the same future are issued
                // before this end.
                requestFuture
                    .compose(HttpClientRequest::end)
                    .onFailure(responseHandler::failed);
            }

            @Override
            public void cancel() {
                // Cancelling is the same as releasing: the connection is closed.
                release();
            }

            @Override
            public void release() {
                // The whole underlying connection is closed instead of being reused; a close
                // failure is only logged.
                requestFuture.compose(request -> {
                        HttpConnection connection = request.connection();
                        if (connection != null) {
                            return connection.close();
                        } else {
                            return Future.succeededFuture();
                        }
                    })
                    .onFailure((throwable) -> LOG.warn("Failed to close connection", throwable));
            }
        };
    }

    @Override
    public String nameForLogging() {
        return "intranet";
    }

    private enum State {
        INITIAL,
        RUNNING,
        STOPPING,
        STOPPED
    }

    @Override
    public boolean isRunning() {
        return state.get() == State.RUNNING;
    }

    @Override
    public void start() {
        // compareAndExchange returns the previous state, so a second start() while RUNNING is a
        // no-op, while start() after stop() throws, e.g. from STOPPED.
        State prev = state.compareAndExchange(State.INITIAL, State.RUNNING);
        if (prev != State.INITIAL && prev != State.RUNNING) {
            throw new IllegalStateException("Unable to start from '" + prev + "' state");
        }
    }

    @Override
    public void stop(Runnable callback) {
        // Only the caller that wins the RUNNING to STOPPING change closes anything; any other call
        // returns without running the callback.
        if (state.compareAndSet(State.RUNNING, State.STOPPING)) {
            LOG.info("Vert.x engine is about to stop");
            httpClient.close();
            // STOPPED is set and the callback run once Vertx finishes closing, whether or not the
            // close succeeded.
            vertx.close(result -> {
                state.set(State.STOPPED);
                LOG.info("Vert.x engine stopped.");
                callback.run();
            });
        }
    }
}
