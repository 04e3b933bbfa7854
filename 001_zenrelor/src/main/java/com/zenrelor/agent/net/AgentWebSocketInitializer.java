/*
 * Builds the client pipeline for one gateway connection: optional byte-rate counting, an
 * idle-based ping trigger, an optional HTTP proxy tunnel, TLS, an HTTP codec with response
 * aggregation, a heartbeat read timeout and finally AgentWebSocketHandler. Order matters, since
 * each handler sees traffic only as the handlers nearer the socket pass it on. Configuration is
 * read through suppliers for each new channel, so every reconnect uses the current heartbeat and
 * proxy settings. The handshake is not started here; AgentWebSocketHandler.beginHandshake does
 * that.
 */
package com.zenrelor.agent.net;

import com.zenrelor.agent.config.AgentConfig;
import com.zenrelor.agent.config.HttpProxyConfig;
import com.zenrelor.agent.http.connector.ConnectorHttpClient;
import com.zenrelor.agent.jmelody.AgentCollector;
import com.zenrelor.agent.jmelody.JMTools;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.proxy.HttpProxyHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AgentWebSocketInitializer extends ChannelInitializer<SocketChannel> {
    private static final Logger log = LoggerFactory.getLogger(AgentWebSocketInitializer.class);

    private final URI uri;
    private final SslContext sslContext;
    private final Supplier<AgentConfig> agentConfig;
    private final Supplier<HttpProxyConfig> proxyConfig;
    private final RequestLookupTable requestLookupTable;
    private final ConnectorHttpClient connectorHttpClient;
    private final ConnectorHttpClient intranetHttpClient;
    private final String identity;

    public AgentWebSocketInitializer(URI uri, SslContext sslContext, Supplier<AgentConfig> agentConfig, Supplier<HttpProxyConfig> proxyConfig,
                                     RequestLookupTable requestLookupTable, ConnectorHttpClient connectorHttpClient, ConnectorHttpClient intranetHttpClient, String identity) {
        this.uri = uri;
        this.sslContext = sslContext;
        this.agentConfig = agentConfig;
        this.proxyConfig = proxyConfig;
        this.requestLookupTable = requestLookupTable;
        this.connectorHttpClient = connectorHttpClient;
        this.intranetHttpClient = intranetHttpClient;
        this.identity = identity;
    }

    @Override
    protected void initChannel(SocketChannel ch) {
        ChannelPipeline pipeline = ch.pipeline();
        // Installed only when trace logging or JMTools is on, and placed at the head so it counts
        // bytes on the wire, below TLS and the proxy.
        if (log.isTraceEnabled() || JMTools.isEnabled()) {
            int periodSec = 10;
            pipeline.addFirst(new RateCountingDuplexHandler(Duration.ofSeconds(periodSec), (inboundRate, outboundRate) -> {
                log.trace("Inbound {}/sec, outbound {}/sec",
                        FileUtils.byteCountToDisplaySize(inboundRate),
                        FileUtils.byteCountToDisplaySize(outboundRate));
                // The callback receives per-second rates, and multiplying by the 10-second period
                // gives bytes for the period: 2048/sec becomes 20480 bytes.
                AgentCollector.addBytesCount(inboundRate * periodSec, outboundRate * periodSec);
            }));
        }
        // app-sent ping interval
        long interval = agentConfig.get().getHeartbeat().toMillis() / 2;
        // With a 30-second heartbeat this is 15000 ms without reads or writes before an
        // IdleStateEvent, which makes AgentWebSocketHandler send a ping.
        pipeline.addLast(new IdleStateHandler(0, 0, interval, TimeUnit.MILLISECONDS));
        var proxyOptions = proxyConfig.get();
        // A null proxy config means a direct connection; credentials are used only when both
        // username and password are set.
        if (proxyOptions != null) {
            var addr = new InetSocketAddress(proxyOptions.host(), proxyOptions.port());
            HttpProxyHandler proxyHandler = (
                    proxyOptions.username() != null && proxyOptions.password() != null
                    ? new HttpProxyHandler(addr, proxyOptions.username(), proxyOptions.password())
                    : new HttpProxyHandler(addr));
            // Added below TLS, so the TLS session runs inside the proxy tunnel.
            pipeline.addLast(proxyHandler);
            log.info("Using proxy server {}:{}", proxyOptions.host(), proxyOptions.port());
        }
        // Host and port from the gateway URI are given to the TLS engine as the peer.
        pipeline.addLast(sslContext.newHandler(ch.alloc(), uri.getHost(), uri.getPort()));
        // The aggregator joins the upgrade response into one FullHttpResponse of at most 131072
        // bytes for AgentWebSocketHandler.
        pipeline.addLast(new HttpClientCodec(), new HttpObjectAggregator(128*1024));
        // The timeout is the full heartbeat, twice the idle interval above.
        pipeline.addLast(new ReadTimeoutHandler(agentConfig.get().getHeartbeat().toNanos(), TimeUnit.NANOSECONDS) {
            @Override
            protected void readTimedOut(ChannelHandlerContext ctx) throws Exception {
                Channel channel = ctx.channel();
                // A timeout is ignored while the channel is inactive or its outbound buffer still
                // has bytes to drain. Only otherwise does the base class raise
                // ReadTimeoutException, which AgentWebSocketHandler logs before closing.
                if (!channel.isActive() || channel.bytesBeforeWritable() > 0) {
                    log.trace("Websocket read timeout ignored");
                } else {
                    log.warn("Websocket heartbeat failed.");
                    super.readTimedOut(ctx);
                }
            }
        });

        // WebSocket version 13, no subprotocol, extensions allowed and no extra headers.
        WebSocketClientHandshaker defaultHandshaker = WebSocketClientHandshakerFactory.newHandshaker
                (uri, WebSocketVersion.V13, null, true, new DefaultHttpHeaders());
        // A new handler for each channel, so its promises and gauge belong to one connection.
        pipeline.addLast(new AgentWebSocketHandler(defaultHandshaker, requestLookupTable, connectorHttpClient, intranetHttpClient, identity));
        if (log.isTraceEnabled()) {
            log.trace("Channel pipeline: {}", pipeline.names());
        }
    }
}
