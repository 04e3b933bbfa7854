/*
 * Runs the agent side of a WebSocket connection to the gateway. It completes the HTTP upgrade,
 * then turns binary frames that carry protobuf ProtocolFrame messages into local HTTP requests
 * sent through one of two ConnectorHttpClient instances. A request's head frame registers an
 * AgentRequest in the shared RequestLookupTable under its RequestId. Later data, close and abort
 * frames for that id look it up there. Starting the handshake, sending pings and shutting down are
 * requested as user events, so they run on the channel's event loop. Two promises track state:
 * handshakeFuture for the upgrade, and failureFuture for unexpected errors, after which frames are
 * dropped.
 */
package com.zenrelor.agent.net;

import com.google.protobuf.ByteString;
import com.zenrelor.agent.Config;
import com.zenrelor.agent.DiagnosticContext;
import com.zenrelor.agent.RuntimeMetadata;
import com.zenrelor.agent.ZenrelorRelay;
import com.zenrelor.agent.http.connector.ConnectorHttpClient;
import com.zenrelor.agent.http.connector.ConnectorHttpRequestHandler;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Metrics;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelException;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.ConnectTimeoutException;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.CodecException;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketHandshakeException;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.ReadTimeoutException;
import io.netty.handler.timeout.WriteTimeoutException;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.Assert;

class AgentWebSocketHandler extends SimpleChannelInboundHandler<Object> {
    private static final Logger LOG = LoggerFactory.getLogger(AgentWebSocketHandler.class);

    /**
     * Looked up in lower case among the copied request headers; on the connector path the context
     * value is sent again under a mixed-case name.
     */
    private static final String X_ZENRELOR_CONTEXT_HEADER_LOWER_CASE = "x-zenrelor-context";
    private static final String X_ZENRELOR_DIAGNOSTIC_HEADER_LOWER_CASE =
            "x-zenrelor-diagnostic";

    private final WebSocketClientHandshaker handshaker;
    private final RequestLookupTable requestLookupTable;
    /**
     * Created in handlerAdded. Completed by the upgrade response in channelRead0, or failed by a
     * handshake write error or by exceptionCaught.
     */
    private ChannelPromise handshakeFuture;
    /**
     * Failed only from the default branch of exceptionCaught; once it is done, channelRead0
     * ignores every non-HTTP message.
     */
    private ChannelPromise failureFuture;
    /**
     * Scheduled only when debug logging was on at channelActive, and cancelled in channelInactive.
     */
    private ScheduledFuture<?> statsTimer;
    /**
     * One gauge per channel, removed again in channelInactive.
     */
    private Gauge writeQueueGauge;
    private final ConnectorHttpClient connectorHttpClient;
    /**
     * Used for requests that are not forced onto the connector path; see handleFrame.
     */
    private final ConnectorHttpClient intranetHttpClient;
    /**
     * Tag value for the write-queue gauge.
     */
    private final String identity;

    public AgentWebSocketHandler(WebSocketClientHandshaker handshaker, RequestLookupTable requestLookupTable,
                                 ConnectorHttpClient connectorHttpClient, ConnectorHttpClient intranetHttpClient, String identity) {
        this.handshaker = handshaker;
        this.requestLookupTable = requestLookupTable;
        this.connectorHttpClient = connectorHttpClient;
        this.intranetHttpClient = intranetHttpClient;
        this.identity = identity;
    }

    /**
     * Returns null if called before the handler has been added to a pipeline.
     */
    public ChannelFuture failureFuture() {
        return failureFuture;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        // Created here rather than in the constructor because a promise needs the channel context;
        // beginHandshake and failureFuture hand them out.
        handshakeFuture = ctx.newPromise();
        failureFuture = ctx.newPromise();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // The stats timer depends on the debug level at activation; turning debug on later does
        // not start it.
        if (LOG.isDebugEnabled()) {
            statsTimer = ctx.channel().eventLoop().scheduleWithFixedDelay(
                    () -> printChannelStats(ctx),
                    2, 2, TimeUnit.SECONDS);
        }
        // bytesBeforeWritable is 0 while the channel is writable and grows as the outbound buffer
        // backs up; Long.MAX_VALUE is reported as -1.
        writeQueueGauge = Gauge.builder("netty.channel.write.queue.size", () -> {
            var waterMark = ctx.channel().bytesBeforeWritable();
            return waterMark == Long.MAX_VALUE ? -1 : (double)waterMark;
        })
            .description("Netty outbound buffer write queue size")
            .baseUnit("bytes")
            .tags("gateway", identity)
            .register(Metrics.globalRegistry);
    }

    /**
     * Fires the handshake marker from the pipeline head, so the upgrade request is written by
     * userEventTriggered on the event loop. The returned future completes once channelRead0 sees
     * the server's upgrade response.
     */
    public ChannelFuture beginHandshake(Channel channel) {
        channel.pipeline().fireUserEventTriggered(AgentWebSocketHandshake.INSTANCE);
        return handshakeFuture;
    }

    private void beginHandshakeInternal(Channel channel) {
        // A failed write fails handshakeFuture unless it has already finished or been cancelled.
        // Success is not set here but when the response arrives.
        handshaker.handshake(channel)
                .addListener(f -> {
                    if (!f.isSuccess()) {
                        if (!handshakeFuture.isCancelled() && !handshakeFuture.isDone()) {
                            handshakeFuture.tryFailure(f.cause());
                            return;
                        }
                    }
                });
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        LOG.info("Channel appears to be closed.");
        // statsTimer is null when debug logging was off at activation.
        if (statsTimer != null) {
            statsTimer.cancel(true);
        }
        if (writeQueueGauge != null) {
            // Removing the gauge releases its hold on this channel's context and lets the next
            // channel register a fresh gauge under the same name and tag.
            Metrics.globalRegistry.remove(writeQueueGauge);
            writeQueueGauge = null;
        }
        super.channelInactive(ctx);
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        // An aggregated HTTP response only matters as the upgrade reply. Any later one is logged
        // if the upgrade succeeded and otherwise dropped silently.
        if (msg instanceof FullHttpResponse response) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("FullHttpResponse received (status={})", response.status());
            }
            if (handshakeFuture.isDone()) {
                if (handshakeFuture.isSuccess()) {
                    LOG.warn("Unexpected FullHttpResponse after websocket upgrade (status={}, content={})",
                            response.status(), response.content().toString(CharsetUtil.UTF_8));
                }
                return;
            }
            try {
                // finishHandshake checks the upgrade response and switches the pipeline from the
                // HTTP codec to WebSocket frame handlers.
                handshaker.finishHandshake(ctx.channel(), response);
                handshakeFuture.setSuccess();
            } catch (WebSocketHandshakeException e) {
                // Other exceptions from finishHandshake propagate to exceptionCaught, which also
                // fails this promise.
                handshakeFuture.setFailure(e);
            }
            return;
        }
        if (failureFuture.isDone()) {
            LOG.debug("New frame received after web socket moved to failed state");
            return;
        }
        // Cases are tried in order, so the general WebSocketFrame case only catches frame types
        // not matched above; any other message throws into exceptionCaught.
        switch (msg) {
            case BinaryWebSocketFrame binary -> {
                // A payload that is not a valid ProtocolFrame throws
                // InvalidProtocolBufferException, an IOException, so exceptionCaught only warns
                // and closes the channel.
                var frm = ZenrelorRelay.ProtocolFrame.parseFrom(new ByteBufInputStream(binary.content()));
                handleFrame(ctx, frm);
            }
            case PingWebSocketFrame ping -> {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("PING received");
                }
                sayPong(ctx, ping);
            }
            case PongWebSocketFrame pong -> {
                if (LOG.isTraceEnabled()) {
                    final ByteBuf content = pong.content();
                    // An 8-byte payload is read as the millisecond timestamp written by sayPing:
                    // sent at 1000 and received at 1042 gives 42 ms. Any other payload gives -1.
                    final long duration = content.capacity() == Long.BYTES
                            ? System.currentTimeMillis() - content.readLong()
                            : -1;
                    LOG.trace("PONG received, round-trip {} ms", duration);
                }
            }
            case CloseWebSocketFrame close -> {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Close frame received: code: {} reason: \"{}\"", close.statusCode(), close.reasonText());
                }
                // SimpleChannelInboundHandler releases the inbound frame after this method
                // returns, so it is retained once to survive the echo write.
                ctx.writeAndFlush(close.retain());
                // The channel is closed right after the echo is queued.
                ctx.close();
            }
            case WebSocketFrame frame -> LOG.warn("Unknown/unexpected frame type: " + frame.getClass());
            default -> throw new IllegalStateException("Unexpected message type: " + msg.getClass());
        }
    }

    /**
     * Writes through channel.writeAndFlush, so the frame passes every outbound handler; the
     * returned future shows whether the hello was sent.
     */
    ChannelFuture sayHello(Channel channel) {
        var hello = ZenrelorRelay.ProtocolFrame.newBuilder()
                .setAgentHello(ZenrelorRelay.AgentHello.newBuilder()
                        .setSessionId(RuntimeMetadata.INSTANCE.getSessionId().toString())
                        .setAgentMetadata(RuntimeMetadata.INSTANCE.toJson())
                        .setAgentVersion(Config.getVersion()))
                .build();
        return channel.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(hello.toByteArray())));
    }

    private static void sayPing(ChannelHandlerContext ctx) {
        // The 8-byte epoch-millisecond payload comes back in the PONG, and channelRead0 turns it
        // into the logged round-trip time.
        ctx.writeAndFlush(new PingWebSocketFrame(Unpooled.copyLong(Instant.now().toEpochMilli())))
                .addListener(f -> {
                    if (f.isSuccess()) {
                        LOG.trace("PING sent");
                    } else {
                        LOG.error("PING send failed due to error", f.cause());
                    }
                });
    }

    private static void sayPong(ChannelHandlerContext ctx, PingWebSocketFrame ping) {
        // The ping's buffer is reused as the pong payload, so it is retained against the release
        // that follows channelRead0.
        ctx.writeAndFlush(new PongWebSocketFrame(ping.content().retain()))
                .addListener(f -> {
                    if (f.isSuccess()) {
                        LOG.trace("PONG sent");
                    } else {
                        LOG.error("PONG send failed due to error", f.cause());
                    }
                });
    }

    /**
     * Each step has its own try, so a failure while writing the close frame still lets the channel
     * close; 1001 is the WebSocket going-away status.
     */
    private static void sayByeAndClose(ChannelHandlerContext ctx) {
        try {
            ctx.writeAndFlush(new CloseWebSocketFrame(1001, "agent_stopped"));
        } catch (Exception e) {
            LOG.error("Failed to send bye");
        }
        try {
            ctx.close();
        } catch (Exception e) {
            LOG.error("Failed to close channel");
        }
    }

    /**
     * Dispatches on which payload the frame carries, checked in this order: head, data, close,
     * abort, certificate lock. The first four run inside a DiagnosticContext keyed by the request
     * id hash.
     */
    private void handleFrame(ChannelHandlerContext ctx, ZenrelorRelay.ProtocolFrame frame) {
        Assert.notNull(frame, "Missing WS frame");
        if (frame.hasHttpHead()) {
            ZenrelorHttpHeaders headers = new ZenrelorHttpHeaders();
            var httpHead = frame.getHttpHead();
            for (var h : httpHead.getHeadersList()) {
                headers.add(h.getKey(), h.getValue());
            }
            // The raw bytes go to AgentRequestContext, while the decoded RequestId keys the lookup
            // table.
            ByteString rawRequestId = httpHead.getRequestId();
            RequestId requestId = RequestId.decode(rawRequestId);
            String context = headers.get(X_ZENRELOR_CONTEXT_HEADER_LOWER_CASE);
            DiagnosticContext.init(requestId.hash(), context)
                    .setDiagnosticJws(headers.get(X_ZENRELOR_DIAGNOSTIC_HEADER_LOWER_CASE))
                    .build()
                    .run(() -> {
                        // A head for an id already in the table is logged and dropped, and the
                        // running request is left as it is.
                        if (requestLookupTable.isProcessing(requestId)) {
                            LOG.error("Request already processing");
                            return;
                        }
                        String host = headers.getFirstAndRemoveAll("x-forwarded-host");
                        String proto = headers.getFirstAndRemoveAll("x-forwarded-proto");
                        // The connector path is chosen when x-zenrelor-connector is present, when
                        // no forwarded host is given, or when the host is exactly localhost:3000.
                        // Otherwise the request goes to the forwarded host through
                        // intranetHttpClient.
                        boolean enforceConnector = headers.getFirstAndRemoveAll("x-zenrelor-connector") != null
                                || host == null
                                || host.equals("localhost:3000");

                        if (enforceConnector) {
                            host = "agent.internal";
                            proto = "http";

                            headers.set("X-Zenrelor-Request-Id-Hash", requestId.hash());
                            headers.set("X-Zenrelor-Request-Id-Encoded", requestId.encode());

                            if (context != null) {
                                headers.set("X-Zenrelor-Context", context);
                            }
                        }

                        URI uri;
                        try {
                            uri = new URI(proto + "://" + host + httpHead.getUrl());
                        } catch (URISyntaxException e) {
                            LOG.error("Broken URI: " + proto + "://" + host);
                            // Nothing is registered for a bad URI, so later frames for this id
                            // find no request.
                            return;
                        }
                        ConnectorHttpClient httpClient;
                        if (enforceConnector) {
                            httpClient = connectorHttpClient;
                        } else {
                            httpClient = intranetHttpClient;
                        }
                        AgentRequestContext agentRequestContext = new AgentRequestContext(rawRequestId, ctx);
                        AgentRequest request = new AgentRequest(agentRequestContext, requestId, httpClient);
                        // Registered before start, so data, close and abort frames for this id can
                        // find it.
                        requestLookupTable.register(request);
                        request.doInRequest(req -> {
                            HttpHeaders httpHeaders = new HttpHeaders();
                            // The remaining headers, including any set above, are copied into
                            // Spring HttpHeaders; the forwarded host and proto were taken out
                            // through getFirstAndRemoveAll.
                            headers.forEach(header -> httpHeaders.add(header.getKey(), header.getValue()));
                            req.start(HttpMethod.valueOf(httpHead.getMethod()), uri, httpHeaders);
                        });
                    });
        } else if (frame.hasHttpData()) {
            var httpData = frame.getHttpData();
            RequestId requestId = RequestId.decode(httpData.getRequestId());
            DiagnosticContext.init(requestId.hash())
                    .run(() -> {
                        AgentRequest request = requestLookupTable.find(requestId);
                        // Data for an unknown id is dropped with a warning.
                        if (request == null) {
                            LOG.warn("HttpData for missing request!");
                        } else {
                            // Each data frame's payload is copied into a new array before it is
                            // written.
                            request.doInRequest(req -> req.write(ByteBuffer.wrap(httpData.getPayload().toByteArray())));
                        }
                    });
        } else if (frame.hasHttpClose()) {
            RequestId requestId = RequestId.decode(frame.getHttpClose().getRequestId());
            DiagnosticContext.init(requestId.hash())
                    .run(() -> {
                        AgentRequest request = requestLookupTable.find(requestId);
                        // A close for an unknown id is ignored silently; otherwise the request
                        // body is completed.
                        if (request != null) {
                            request.doInRequest(ConnectorHttpRequestHandler::complete);
                        }
                    });
        } else if (frame.hasHttpAbort()) {
            RequestId requestId = RequestId.decode(frame.getHttpAbort().getRequestId());
            DiagnosticContext.init(requestId.hash())
                    .run(() -> {
                        AgentRequest request = requestLookupTable.find(requestId);
                        // An abort for an unknown id is ignored; otherwise the request is
                        // terminated with true.
                        if (request != null) {
                            request.terminate(true);
                        }
                    });
        } else if (frame.hasAgentCertLocked()) {
            LOG.error("""
                      Zenrelor secure gateway detected that another on-premise agent is running using the same key:
                      {}
                      Shutdown the conflicting agent instance or create a new one, as described here https://docs.example/on-prem/groups/add-agent.html
                      """,
                      StringUtils.defaultIfBlank(frame.getAgentCertLocked().getOwnerMetadata(), "unknown"));
            // Thrown out of channelRead0, so it reaches exceptionCaught.
            throw new AgentNonRecoverableException("Duplicate agent connection");
        } else {
            LOG.error("Empty frame received.");
        }
    }

    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // tryFailure does nothing once the handshake has finished, so it only affects a pending
        // upgrade. The channel is closed for every exception.
        handshakeFuture.tryFailure(cause);
        ctx.close();
        // Expected network, timeout and codec failures are only logged. Anything else is logged as
        // an error and also fails failureFuture, after which channelRead0 ignores frames.
        switch (cause) {
            case CorruptedFrameException e -> LOG.warn("Internal websocket exception", e);
            case ReadTimeoutException e -> LOG.warn("Read timeout for channel", e);
            case WriteTimeoutException e -> LOG.warn("Write timeout for channel", e);
            case ConnectTimeoutException e -> LOG.warn("Connect timeout for channel", e);
            case ChannelException e -> LOG.warn("Channel error occurred", e);
            case CodecException e -> LOG.warn("Channel error occurred", e);
            // This guarded case must come before the general IOException case, or it would never
            // match.
            case IOException e when "Connection reset by peer".equals(e.getMessage()) ->
                    LOG.warn("Connection closed by the gateway");
            case IOException e -> LOG.warn("Channel I/O exception", e);
            default -> {
                LOG.error("Channel failure occurred", cause);
                failureFuture.setFailure(cause);
            }
        }
    }

    private void printChannelStats(ChannelHandlerContext ctx) {
        if (LOG.isDebugEnabled()) {
            long left = ctx.channel().bytesBeforeWritable();
            // Logs only while the channel is unwritable and a real byte count is known.
            if (left != Long.MAX_VALUE && left > 0) {
                LOG.debug("Write queue full, bytes left: {}", left);
            }
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // IdleStateEvent comes from the all-idle IdleStateHandler that the initializer installs,
        // so a ping goes out after half the heartbeat with no traffic.
        if (evt instanceof IdleStateEvent) {
            sayPing(ctx);
        } else if (evt instanceof AgentWebSocketHandshake) {
            beginHandshakeInternal(ctx.channel());
        } else if (evt instanceof AgentWebSocketBye) {
            sayByeAndClose(ctx);
        }
        // Every event, these included, is passed on to later handlers.
        super.userEventTriggered(ctx, evt);
    }
}
