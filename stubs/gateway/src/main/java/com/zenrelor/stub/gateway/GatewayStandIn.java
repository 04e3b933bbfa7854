/*
 * Stand-in for the cloud gateway: a server that commands the agents and is not rebuilt here. It
 * is a small Netty server on the loopback address that lets the agent's own gateway-mode code
 * run: HTTPS with TLS 1.3 and a client certificate (required but for activation), under a CA and
 * server certificate it makes at start (the CA PEM is written for the agent's --cert), GET
 * /gateway/ping, POST /proxy/on_prem_api/checkin to the api destination (cloud config is on only
 * when it holds a config), the cloud API of CloudApi, and the /agents websocket, which speaks the
 * ZenrelorRelay frames. Plain HTTP requests sent to the relay port are passed to the connected
 * agent (see UserRelay).
 *
 * Usage: GatewayStandIn HTTPS_PORT RELAY_PORT CA_PEM [--config YAML] [--secrets PROPERTIES] [--subscriptions FILE] [--code CN]
 * The CA key is kept in CA_PEM.key; both files are reused when present, so a restarted stand-in
 * is still trusted by a running agent. --config and --secrets give CloudApi its files; --code
 * prints an activation code for an agent CN. --subscriptions gives Subscriptions its file.
 */
package com.zenrelor.stub.gateway;

import com.google.protobuf.ByteString;
import com.zenrelor.agent.ZenrelorRelay;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class GatewayStandIn implements AutoCloseable {
    private static final AttributeKey<String> CERT = AttributeKey.valueOf("agent-cert-sha256");
    private static final AttributeKey<ZenrelorRelay.AgentHello> HELLO = AttributeKey.valueOf("agent-hello");

    private final SslContext sslContext;
    /** Agents that said hello, in connection order; the relay uses the last one. */
    private final List<Channel> agents = new CopyOnWriteArrayList<>();
    /** Relayed requests by request id, until the agent closes or fails them or the user goes away. */
    final Map<ByteString, UserRelay.Exchange> exchanges = new ConcurrentHashMap<>();
    /** Further /proxy/... routes by path; each answers the request's JSON body with a JSON body. */
    private final Map<String, java.util.function.Function<FullHttpRequest, String>> proxyRoutes = new ConcurrentHashMap<>();
    /** The cloud API: config, secrets, activation, logs and metrics. */
    public final CloudApi cloud;
    private final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private EventLoopGroup group;

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || args.length % 2 == 0) {
            System.err.println("Usage: GatewayStandIn HTTPS_PORT RELAY_PORT CA_PEM [--config YAML] [--secrets PROPERTIES] [--subscriptions FILE] [--code CN]");
            System.exit(2);
        }
        var gateway = new GatewayStandIn(Path.of(args[2])).start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.printf("Gateway stand-in: https://localhost:%s (agent: --gateway localhost:%s --cert %s), relay http://localhost:%s%n",
                args[0], args[0], args[2], args[1]);
        for (int i = 3; i < args.length; i += 2) {
            switch (args[i]) {
                case "--config" -> gateway.cloud.config(Path.of(args[i + 1]));
                case "--secrets" -> gateway.cloud.secrets(Path.of(args[i + 1]));
                case "--subscriptions" -> new Subscriptions(gateway, Path.of(args[i + 1]));
                case "--code" -> System.out.println("Gateway stand-in: activation code for " + args[i + 1] + ": "
                        + gateway.cloud.activationCode(args[i + 1]));
                default -> System.err.println("Gateway stand-in: unknown option " + args[i]);
            }
        }
    }

    /** Loads the CA from caPem and caPem.key, or makes a new one and writes them; then makes a server certificate for localhost. */
    public GatewayStandIn(Path caPem) throws Exception {
        Path caKeyFile = Path.of(caPem + ".key");
        X509Certificate caCert;
        PrivateKey caKey;
        if (Files.exists(caPem) && Files.exists(caKeyFile)) {
            try (var certs = new PEMParser(new FileReader(caPem.toFile())); var keys = new PEMParser(new FileReader(caKeyFile.toFile()))) {
                caCert = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) certs.readObject());
                caKey = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) keys.readObject()).getPrivate();
            }
        } else {
            KeyPair ca = rsa();
            caKey = ca.getPrivate();
            caCert = certificate("CN=Gateway stand-in CA", ca.getPublic(), "CN=Gateway stand-in CA", caKey, true);
            write(caPem, caCert);
            write(caKeyFile, caKey);
        }
        KeyPair server = rsa();
        X509Certificate serverCert = certificate("CN=localhost", server.getPublic(), "CN=Gateway stand-in CA", caKey, false);
        cloud = new CloudApi(caCert, caKey);
        // Any client certificate is taken (the agent's is self-made); it keys the duplicate-agent lock.
        // It is optional in TLS because an agent being activated has none yet.
        sslContext = SslContextBuilder.forServer(server.getPrivate(), serverCert, caCert)
                .sslProvider(SslProvider.JDK)
                .protocols("TLSv1.3")
                .clientAuth(ClientAuth.OPTIONAL)
                .trustManager(InsecureTrustManagerFactory.INSTANCE)
                .build();
    }

    /** Listens on the loopback address: HTTPS for the agent, plain HTTP for the user's requests. Can be called again after stop. */
    public GatewayStandIn start(int httpsPort, int relayPort) throws InterruptedException {
        group = new NioEventLoopGroup(2);
        cloud.listening(httpsPort, relayPort);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        channels.add(new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        channels.add(ch);
                        // The decompressor inflates the gzip-encoded bodies of the compressed (metrics) destination.
                        ch.pipeline().addLast(sslContext.newHandler(ch.alloc()), new HttpServerCodec(), new HttpContentDecompressor(),
                                new HttpObjectAggregator(1 << 20),
                                new WebSocketServerProtocolHandler(WebSocketServerProtocolConfig.newBuilder()
                                        .websocketPath("/agents").maxFramePayloadLength(1 << 24).build()),
                                new GatewayHandler());
                    }
                }).bind(loopback, httpsPort).sync().channel());
        channels.add(new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        channels.add(ch);
                        ch.pipeline().addLast(new HttpServerCodec(), new UserRelay(GatewayStandIn.this));
                    }
                }).bind(loopback, relayPort).sync().channel());
        return this;
    }

    /** Closes the listeners and every connection, as a gateway going down. */
    /** Serves POST or GET at the given path (e.g. "/proxy/on_prem_api/subscriptions") with 200 and the returned JSON. */
    public void route(String path, java.util.function.Function<FullHttpRequest, String> handler) {
        proxyRoutes.put(path, handler);
    }

    public void stop() {
        channels.close().awaitUninterruptibly();
        group.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS).awaitUninterruptibly();
        agents.clear();
        exchanges.clear();
    }

    @Override
    public void close() {
        stop();
    }

    /** The agent that connected last, or null. */
    Channel agent() {
        return agents.isEmpty() ? null : agents.getLast();
    }

    static void send(Channel agent, ZenrelorRelay.ProtocolFrame.Builder frame) {
        agent.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(frame.build().toByteArray())));
    }

    /** The HTTPS side: ping, check-in and the agents' relay frames. */
    private final class GatewayHandler extends SimpleChannelInboundHandler<Object> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (msg instanceof FullHttpRequest request) {
                String path = new QueryStringDecoder(request.uri()).path();
                X509Certificate peer = peer(ctx.channel());
                if (peer == null && !CloudApi.ACTIVATION.contains(path)) {
                    json(ctx, request, HttpResponseStatus.FORBIDDEN, "{\"error\":\"client certificate required\"}");
                } else if (request.method().equals(HttpMethod.GET) && path.equals("/gateway/ping")) {
                    json(ctx, request, HttpResponseStatus.OK, "{\"gateway_version\":\"stand-in\"}");
                } else if (request.method().equals(HttpMethod.POST) && path.equals("/proxy/on_prem_api/checkin")
                        && "api".equals(request.headers().get("X-Zenrelor-Destination"))) {
                    json(ctx, request, HttpResponseStatus.OK, cloud.checkin());
                } else if (request.method().equals(HttpMethod.POST) && cloud.serves(path)) {
                    var answer = cloud.answer(path, request, peer);
                    json(ctx, request, answer.status(), answer.body());
                } else if (proxyRoutes.containsKey(path)) {
                    json(ctx, request, HttpResponseStatus.OK, proxyRoutes.get(path).apply(request));
                } else {
                    json(ctx, request, HttpResponseStatus.NOT_FOUND, "{\"error\":\"not found\"}");
                }
            } else if (msg instanceof BinaryWebSocketFrame binary) {
                var frame = ZenrelorRelay.ProtocolFrame.parseFrom(binary.content().nioBuffer());
                switch (frame.getFrameCase()) {
                    case AGENT_HELLO -> hello(ctx.channel(), frame.getAgentHello());
                    case HTTP_RESPONSE_HEAD, HTTP_DATA, HTTP_CLOSE, AGENT_ERROR -> UserRelay.fromAgent(exchanges, frame);
                    default -> System.err.println("Gateway stand-in: unexpected frame " + frame.getFrameCase());
                }
            }
        }

        /** A second agent with the same certificate (another session) while the first is connected is refused. */
        private void hello(Channel channel, ZenrelorRelay.AgentHello hello) throws Exception {
            var peer = channel.pipeline().get(SslHandler.class).engine().getSession().getPeerCertificates()[0];
            String cert = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(peer.getEncoded()));
            for (Channel owner : agents) {
                if (owner.isActive() && cert.equals(owner.attr(CERT).get())
                        && !hello.getSessionId().equals(owner.attr(HELLO).get().getSessionId())) {
                    send(channel, ZenrelorRelay.ProtocolFrame.newBuilder().setAgentCertLocked(
                            ZenrelorRelay.AgentCertLocked.newBuilder().setOwnerMetadata(owner.attr(HELLO).get().getAgentMetadata())));
                    return;
                }
            }
            channel.attr(CERT).set(cert);
            channel.attr(HELLO).set(hello);
            agents.add(channel);
            System.out.println("Gateway stand-in: agent " + hello.getAgentVersion() + " connected, session " + hello.getSessionId());
            cloud.connected((X509Certificate) peer);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            agents.remove(ctx.channel());
            // Requests relayed through this agent cannot be answered any more.
            exchanges.values().removeIf(exchange -> {
                if (exchange.agent != ctx.channel()) {
                    return false;
                }
                exchange.user.close();
                return true;
            });
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }

        private static void json(ChannelHandlerContext ctx, FullHttpRequest request, HttpResponseStatus status, String body) {
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                    Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_JSON);
            HttpUtil.setContentLength(response, response.content().readableBytes());
            var written = ctx.writeAndFlush(response);
            if (!HttpUtil.isKeepAlive(request)) {
                written.addListener(ChannelFutureListener.CLOSE);
            }
        }
    }

    /** The client certificate of the connection, or null when it has none. */
    private static X509Certificate peer(Channel channel) {
        try {
            return (X509Certificate) channel.pipeline().get(SslHandler.class).engine().getSession().getPeerCertificates()[0];
        } catch (javax.net.ssl.SSLPeerUnverifiedException e) {
            return null;
        }
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey signer, boolean ca)
            throws Exception {
        Instant now = Instant.now();
        var builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), new BigInteger(64, new SecureRandom()),
                Date.from(now.minus(Duration.ofDays(1))), Date.from(now.plus(Duration.ofDays(365))), new X500Name(subject), key);
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                    .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        } else {
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    private static void write(Path file, Object pem) throws IOException {
        try (var writer = new JcaPEMWriter(new FileWriter(file.toFile()))) {
            writer.writeObject(pem);
        }
    }
}
