/*
 * Keeps one TLS websocket connection from this agent to a gateway host and port alive,
 * reconnecting with backoff until it is stopped. Setters supply TLS material, configs, HTTP
 * clients and the request table. init builds the two-thread Netty worker group, registers
 * Micrometer gauges and installs the websocket pipeline, and it must run before start. start
 * launches a single watcher thread that moves the shared AgentState through DISCONNECTED,
 * CONNECTING and CONNECTED, using tryConnect for the TCP connect, websocket handshake and hello.
 * stop sets STOPPING or STOPPED, interrupts and joins the watcher so it can say bye and close the
 * channel, then shuts down the worker group and runs the callback.
 */
package com.zenrelor.agent.net;

import com.zenrelor.agent.Launcher;
import com.zenrelor.agent.config.AgentConfig;
import com.zenrelor.agent.config.HttpProxyConfig;
import com.zenrelor.agent.http.connector.ConnectorHttpClient;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.binder.netty4.NettyMeters;
import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufAllocatorMetric;
import io.netty.buffer.ByteBufAllocatorMetricProvider;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.util.concurrent.SingleThreadEventExecutor;

import java.net.URI;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class Agent {
    public static final String AGENT_CERTIFICATE = "conf/cert.pem";
    public static final String AGENT_KEY = "conf/cert.key";

    // TCP connection
    private static final long CONNECT_TIMEOUT_MILLISECONDS = 5000;
    // Websocket handshake and hello
    private static final long HANDSHAKE_TIMEOUT_MILLISECONDS = 5000;
    // TCP channel close
    private static final long DISCONNECT_TIMEOUT_MILLISECONDS = 5000;
    // Wait for the watcher thread to say bye and exit
    private static final long BYE_TIMEOUT_MILLISECONDS = 10000;
    // Connection watcher refresh interval
    private static final long HEARTBEAT_TIMEOUT_MILLISECONDS = 1000;

    /**
     * This field is not final because init replaces it with a logger whose name carries the host
     * identity.
     */
    private Logger log = LoggerFactory.getLogger(Agent.class);
    private final String host;
    private final int port;
    private ConnectorHttpClient connectorHttpClient;
    private ConnectorHttpClient intranetHttpClient;
    private AgentSSLContext sslContext;
    /**
     * Defaults to a supplier yielding null, so the initializer gets a supplier even when
     * setProxyConfig is never called.
     */
    private Supplier<HttpProxyConfig> proxyConfig = () -> null;
    private Supplier<AgentConfig> agentConfig;
    private RequestLookupTable requestLookupTable;
    /**
     * Shared between the watcher thread and callers of start and stop. Transitions use
     * compare-and-set, so a stop that races the watcher makes the watcher's next transition fail
     * and its loop end.
     */
    private final AtomicReference<AgentState> state = new AtomicReference<>(AgentState.INITIAL);
    /**
     * Created here but started at most once, by the first start call made while the state is
     * INITIAL.
     */
    private final Thread watcher;
    /**
     * Held in an AtomicReference so a consumer set from another thread is seen by the watcher
     * thread.
     */
    private AtomicReference<Consumer<Throwable>> onFailure = new AtomicReference<>(null);
    /**
     * Null until init runs; the no-op branch of stop checks for this.
     */
    private EventLoopGroup workerGroup = null;
    /**
     * Configured once by init and reused by every tryConnect attempt.
     */
    private final Bootstrap bootstrap = new Bootstrap();

    public Agent(String host, int port) {
        this.host = host;
        this.port = port;
        // control thread is named after the first label of the host
        watcher = new Thread(this::run, "agent-control-thread-" + StringUtils.substringBefore(host, "."));
    }

    public void setSslContext(AgentSSLContext sslContext) {
        // Spring's Assert throws IllegalArgumentException for a null or invalid context.
        Assert.notNull(sslContext, "Agent SSL context is null");
        Assert.isTrue(sslContext.isValid(), "Agent SSL context is invalid");
        this.sslContext = sslContext;
    }

    public void setProxyConfig(Supplier<HttpProxyConfig> proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    public void setAgentConfig(Supplier<AgentConfig> agentConfig) {
        this.agentConfig = agentConfig;
    }

    public void setConnectorHttpClient(ConnectorHttpClient connectorHttpClient) {
        this.connectorHttpClient = connectorHttpClient;
    }

    public void setIntranetHttpClient(ConnectorHttpClient intranetHttpClient) {
        this.intranetHttpClient = intranetHttpClient;
    }

    public void setRequestLookupTable(RequestLookupTable requestLookupTable) {
        this.requestLookupTable = requestLookupTable;
    }

    /**
     * Called when an unexpected failure breaks the connection watcher thread
     *
     * @param consumer receives the failure
     */
    public void setOnFailure(Consumer<Throwable> consumer) {
        onFailure.set(consumer);
    }

    /**
     * Sets up the worker group, metrics and the websocket pipeline
     *
     * @throws AgentNonRecoverableException if leads to non-recoverable error
     */
    public void init() throws AgentNonRecoverableException {
        // Without an SSL context, init fails here with a NullPointerException, before any threads
        // or gauges exist.
        Objects.requireNonNull(sslContext, "Agent SSL context is not set");
        // Identity is the host up to its first dot, so "gw.internal" gives "gw". A host without a
        // dot is used whole.
        String identity = StringUtils.substringBefore(host, ".");
        // The thread factory places each worker in a thread group named after the host and numbers
        // them, for example agent-worker-group-gw-1 and -2.
        workerGroup = new NioEventLoopGroup(2, new ThreadFactory() { // 2 threads
            private final AtomicInteger counter = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(new ThreadGroup(Thread.currentThread().getThreadGroup(), host),
                        r,
                        "agent-worker-group-" + identity + "-" + counter.incrementAndGet()
                );
            }
        }); // using default constructor will create 2*CPUs threads
        bootstrap.group(workerGroup)
                .channel(NioSocketChannel.class);

        // Socket options
        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        // This is Netty's own connect limit. tryConnect stops waiting after
        // CONNECT_TIMEOUT_MILLISECONDS on its side and cancels the attempt.
        bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10_000);
        bootstrap.option(ChannelOption.WRITE_BUFFER_WATER_MARK, WriteBufferWaterMark.DEFAULT);
        bootstrap.option(ChannelOption.ALLOCATOR, ByteBufAllocator.DEFAULT);

        // Host names for new connections are resolved through this resolver group instead of
        // Bootstrap's default.
        bootstrap.resolver(AgentWebSocketAddressResolverGroup.INSTANCE);

        // Registers one pending-task gauge per worker thread, tagged with the gateway identity so
        // the gauges of several agents stay apart.
        workerGroup.forEach(eventExecutor -> {
            if (eventExecutor instanceof SingleThreadEventExecutor singleThreadEventExecutor) {
                Gauge.builder(NettyMeters.EVENT_EXECUTOR_TASKS_PENDING.getName(),
                                singleThreadEventExecutor::pendingTasks)
                        .tags("thread.name", singleThreadEventExecutor.threadProperties().name(),
                                "gateway", identity)
                        .register(Metrics.globalRegistry);
            }
        });

        // Allocator gauges are only registered when the default allocator exposes metrics; heap
        // and direct usage share one meter name and differ by the area tag.
        if (ByteBufAllocator.DEFAULT instanceof ByteBufAllocatorMetricProvider metricProvider) {
            ByteBufAllocatorMetric allocatorMetric = metricProvider.metric();
            Gauge.builder(NettyMeters.ALLOCATOR_MEMORY_USED.getName(), allocatorMetric,
                            ByteBufAllocatorMetric::usedHeapMemory)
                    .tags("area", "heap", "allocator.type", "default")
                    .register(Metrics.globalRegistry);
            Gauge.builder(NettyMeters.ALLOCATOR_MEMORY_USED.getName(), allocatorMetric,
                            ByteBufAllocatorMetric::usedDirectMemory)
                    .tags("area", "direct", "allocator.type", "default")
                    .register(Metrics.globalRegistry);
        }

        try {
            // Builds the client TLS context: the agent presents its own key and certificates,
            // trusts only the configured server certificates, and allows TLSv1.3 only, using the
            // JDK provider.
            var sslContext = SslContextBuilder.forClient()
                    .keyManager(this.sslContext.getClientKey(), this.sslContext.getClientCertificates())
                    .trustManager(this.sslContext.getServerCertificates())
                    .protocols("TLSv1.3")
                    .sslProvider(SslProvider.JDK)
                    .build();
            bootstrap.handler(new AgentWebSocketInitializer(
                    new URI("wss", null, host, port, "/agents", null, null),
                    sslContext,
                    agentConfig, proxyConfig,
                    requestLookupTable,
                    connectorHttpClient,
                    intranetHttpClient,
                    identity
            ));
        } catch (Exception e) {
            // Any failure here, such as unusable keys or a malformed URI, is wrapped as
            // non-recoverable, so init does not complete.
            throw new AgentNonRecoverableException("Failed to initialize web socket", e);
        }

        // The logger is swapped only after setup succeeds, so later watcher logs carry the
        // identity.
        log = LoggerFactory.getLogger(Agent.class.getName() + "@" + identity);
    }

    /**
     * Starts the connection watcher thread, which keeps trying to connect
     */
    public void start() {
        // Only the first start, from INITIAL, starts the thread. Calls in any other state do
        // nothing, so a stopped agent is never restarted.
        if (state.compareAndSet(AgentState.INITIAL, AgentState.DISCONNECTED)) {
            watcher.start();
        }
    }

    /**
     * Watcher loop: it connects, waits while connected, and reconnects after a drop until the
     * state leaves DISCONNECTED or the thread is interrupted.
     */
    private void run() {
        // Declared outside the try so that finally can close the last channel on every exit path.
        Channel channel = null;
        try {
            int attempts = 0;
            // Each pass claims DISCONNECTED to CONNECTING. Once stop has set STOPPING, this fails
            // and the loop ends.
            while (state.compareAndSet(AgentState.DISCONNECTED, AgentState.CONNECTING)) {
                // reconnect loop
                log.info("Connecting to gateway at {}:{}", host, port);
                channel = tryConnect();
                if (channel == null) {
                    // Backoff is only taken if nothing changed the state during the attempt;
                    // otherwise the loop ends without sleeping.
                    if (state.compareAndSet(AgentState.CONNECTING, AgentState.DISCONNECTED)) {
                        attempts++;
                        int backoffSeconds = calculateBackoff(attempts);
                        log.warn("Another reconnection attempt in {} seconds", backoffSeconds);
                        // An interrupt from stop during this sleep throws InterruptedException and
                        // ends the watcher.
                        Thread.sleep(TimeUnit.SECONDS.toMillis(backoffSeconds));
                    }
                } else if (state.compareAndSet(AgentState.CONNECTING, AgentState.CONNECTED)) {
                    log.info("Connected to gateway at {}:{}", host, port);
                    // The counter is reset so that the next outage starts again with 1-second
                    // retries.
                    attempts = 0;
                    // TODO async close watch
                    var closed = channel.closeFuture();
                    // Polls the close future once per second. An interrupt makes await throw,
                    // which leaves the loop without waiting for the close.
                    while (!closed.isDone()) {
                        //noinspection BusyWait
                        closed.await(HEARTBEAT_TIMEOUT_MILLISECONDS);
                    }
                    log.debug("Agent disconnect detected");
                    // Going back to DISCONNECTED lets the outer loop try again; if the state is
                    // now STOPPING, the loop ends.
                    if (state.compareAndSet(AgentState.CONNECTED, AgentState.DISCONNECTED)) {
                        log.debug("Agent disconnected");
                    }
                }
            }
        } catch (InterruptedException ex) {
            // graceful shutdown
            log.debug("Watcher thread interrupted");
        } catch (Exception ex) {
            // Any other exception, for example a missing websocket handler in tryConnect, ends the
            // watcher for good; reconnecting does not resume.
            log.error("Unhandled error occurred while trying to obtain new channel, control thread is broken", ex);
            var cb = onFailure.get();
            if (cb != null) {
                // let the listener decide what to do with the broken agent
                cb.accept(ex);
            }
        } finally {
            // sayByeAndClose is called with a null or already closed channel as well and simply
            // returns.
            sayByeAndClose(channel);
        }
        log.debug("Watcher thread exited");
    }

    /**
     * Retry delay in seconds: attempts 1 and 2 wait 1, then 10 times 3 to the power of attempt
     * minus 3. So attempt 3 waits 10, 4 waits 30, 5 waits 90 and 6 waits 270, while attempt 7
     * (810) is capped at 600.
     */
    private static int calculateBackoff(int attempt) {
        if (attempt <= 2) {
            return 1;
        } else {
            return (int) Math.min(Math.pow(3, attempt - 3) * 10, 600); // max 600s/10min
        }
    }

    /**
     * Only CONNECTING, CONNECTED and DISCONNECTED count as running; INITIAL, STOPPING and STOPPED
     * do not.
     */
    public boolean isRunning() {
        return state.get() == AgentState.CONNECTING ||
                state.get() == AgentState.CONNECTED ||
                state.get() == AgentState.DISCONNECTED;
    }

    /**
     * Available only while the watcher holds a connection that finished the handshake and hello.
     */
    public boolean isAvailable() {
        return state.get() == AgentState.CONNECTED;
    }

    private void sayByeAndClose(Channel channel) {
        // Skips channels that are null, closed, or open but not yet active, since there is nothing
        // to say bye on.
        if (channel == null || (!channel.isOpen() || !channel.isActive())) {
            log.debug("Agent channel closed already");
            return;
        }

        try {
            try {
                log.info("Saying bye to gateway...");
                // The bye is fired as a user event through the pipeline; a failure is logged and
                // the channel is closed anyway.
                channel.pipeline().fireUserEventTriggered(AgentWebSocketBye.INSTANCE);
                log.debug("Saying bye OK");
            } catch (Exception ex) {
                log.warn("Saying bye FAILED", ex);
            }

            log.debug("Closing channel...");
            // close is asynchronous; the close future below bounds the wait to
            // DISCONNECT_TIMEOUT_MILLISECONDS.
            channel.close();
            // wait for the channel to close gracefully
            var closed = channel.closeFuture();
            if (!closed.isDone()) {
                try {
                    if (!closed.await(DISCONNECT_TIMEOUT_MILLISECONDS)) {
                        log.warn("Timeout occurred while closing channel");
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the watcher thread, which is exiting anyway.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    log.warn("Exception occurred while closing channel", e);
                }
            }
            log.info("Done");
        } catch (Exception ex) {
            // The outer catch keeps any failure from escaping the watcher's finally block.
            log.warn("Exception occurred while closing channel", ex);
        }
    }

    /**
     * Gracefully closes the connection on a worker thread
     *
     * @param callback to be invoked when the agent stops
     */
    public void stop(Runnable callback) {
        // Maps INITIAL or STOPPED to STOPPED, and any other state to STOPPING, returning the
        // previous state. For example, CONNECTED gives prevState CONNECTED and the state becomes
        // STOPPING.
        var prevState = state.getAndUpdate(agentState -> switch (agentState) {
            case INITIAL, STOPPED ->
                    AgentState.STOPPED; // it was not running at all, nothing to stop
            default -> AgentState.STOPPING; // if it was running, stop it
        });

        // Nothing ran, so the callback runs at once on the caller's thread, and workerGroup, if
        // init created it, is shut down without waiting.
        if (prevState == AgentState.INITIAL || prevState == AgentState.STOPPED) {
            if (workerGroup != null) {
                workerGroup.shutdownGracefully();
            }
            if (callback != null) {
                try {
                    callback.run();
                } catch (Exception ex) {
                    log.warn("Exception occurred while invoking callback", ex);
                }
            }
            return;
        }
        // A previous state of STOPPING means an earlier stop already interrupted the watcher. This
        // call still joins and shuts down, so its callback runs too.
        if (prevState != AgentState.STOPPING) {
            watcher.interrupt();
        }
        // Waits at most BYE_TIMEOUT_MILLISECONDS for the watcher to say bye and exit, then
        // continues either way.
        try {
            // wait for the watcher thread to say bye and exit
            watcher.join(BYE_TIMEOUT_MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error("Exception occurred while shutting down the worker thread", e);
        }

        // The worker group is shut down only after the join, because the bye and close run on its
        // event loops. STOPPED and the callback follow once shutdown completes.
        workerGroup.shutdownGracefully().addListener(future -> {
            // TODO set state to STOPPED, if failed set to FAILED, then expect FAILED to go to INITIAL instead
            state.set(AgentState.STOPPED);
            if (callback != null) {
                try {
                    callback.run();
                } catch (Exception ex) {
                    log.warn("Exception occurred while invoking callback", ex);
                }
            }
            log.info("Agent stopped");
        });
    }

    /**
     * Gracefully closes the connection, blocking.
     */
    public void stop() {
        // Blocking form: a one-shot latch released by the callback turns the asynchronous stop
        // into a wait.
        var latch = new CountDownLatch(1);
        stop(latch::countDown);
        try {
            // Waits with no time limit; an interrupt restores the flag and returns before the
            // agent has fully stopped.
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Logs the failure, with its cause when there is one, and closes the channel. Errors from
     * close are only logged, so the caller can return null.
     */
    private void closeFaultyChannel(Channel channel, String message, Throwable throwable) {
        if (throwable == null) {
            log.error(message);
        } else {
            log.error(message, throwable);
        }
        try {
            channel.close();
        } catch (Exception ex) {
            log.warn("Failed to close connection", ex);
        }
    }

    /**
     * Runs three bounded steps, each failure closing the channel and returning null: the TCP
     * connect within CONNECT_TIMEOUT_MILLISECONDS, then the websocket handshake, then the hello,
     * each within HANDSHAKE_TIMEOUT_MILLISECONDS. Only a channel that passed all three is
     * returned.
     */
    public Channel tryConnect() throws InterruptedException {
        ChannelFuture connectFuture = bootstrap.connect(host, port);
        var channel = connectFuture.channel();

        // await TCP connection
        if (!connectFuture.await(CONNECT_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS)) {
            // Cancels the pending connect so that it does not complete after this attempt has been
            // given up.
            connectFuture.cancel(true);
            closeFaultyChannel(channel, String.format("Failed to connect due to timeout of %dms reached", CONNECT_TIMEOUT_MILLISECONDS), null);
            return null;
        }

        // check TCP connection success
        if (!connectFuture.isSuccess()) {
            // A connect that completed with a failure, such as a refused connection, is logged
            // with its cause.
            closeFaultyChannel(channel, "Failed to connect due to error", connectFuture.cause());
            return null;
        }

        log.debug("Connected TCP {}:{}. Waiting for handshake...", host, port);

        // log channel close
        channel.closeFuture().addListener(closeFuture -> {
            // Logs the close outcome for the channel's whole life, not just during this method.
            if (closeFuture.isSuccess()) {
                log.debug("Channel closed");
            } else {
                log.warn("Channel closed with exception", closeFuture.cause());
            }
        });

        // look up the websocket handler installed by the initializer
        var handler = channel.pipeline().get(AgentWebSocketHandler.class);
        // Null with a closed channel means the connection dropped during setup and counts as a
        // failed attempt. Null with an open channel throws, which ends the watcher.
        if (handler == null) {
            if (!channel.isOpen()) {
                return null;  // channel already closed
            } else {
                // This exception propagates to run's generic catch, which calls the onFailure
                // consumer.
                throw new IllegalStateException(
                        "Handler of type '" + AgentWebSocketHandler.class + "' not found in pipeline");
            }
        }

        // on critical failure, we should stop the agent
        var failureFuture = Objects.requireNonNull(handler.failureFuture());
        // The listener fires when the handler's failure future completes, whatever its outcome. It
        // then stops the request table, ends pending requests and exits the process with status 1.
        failureFuture.addListener(future -> {
            requestLookupTable.stop();
            requestLookupTable.terminateAllRequests();
            log.error("Critical failure, triggering shutdown.");
            Launcher.exit(1);
        });

        // await websocket handshake
        var handshakeFuture = Objects.requireNonNull(handler.beginHandshake(channel));
        // The handshake gets its own timeout, separate from the TCP connect.
        if (!handshakeFuture.await(HANDSHAKE_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS)) {
            handshakeFuture.cancel(true);
            closeFaultyChannel(channel, String.format("Failed to handshake due to timeout of %dms reached", HANDSHAKE_TIMEOUT_MILLISECONDS), null);
            return null;
        }

        // check handshake success
        if (!handshakeFuture.isSuccess()) {
            closeFaultyChannel(channel, "Failed to handshake due to error", handshakeFuture.cause());
            return null;
        }

        log.debug("Connected websocket {}:{}. Waiting for hello...", host, port);
        // begin agent handshake
        var helloFuture = handler.sayHello(channel);
        // The hello is awaited like the handshake; the channel counts as connected only once it
        // has been sent.
        if (!helloFuture.await(HANDSHAKE_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS)) {
            helloFuture.cancel(true);
            closeFaultyChannel(channel, String.format("Failed to send hello due to timeout of %dms reached", HANDSHAKE_TIMEOUT_MILLISECONDS), null);
            return null;
        }

        // check hello sent
        if (!helloFuture.isSuccess()) {
            closeFaultyChannel(channel, "Failed to send hello due to error", helloFuture.cause());
            return null;
        }

        // A successful channel is watched by run until it closes.
        return channel;
    }

    /**
     * Sets the state directly; use with extra care.
     */
    void setStateInternal(AgentState newState) {
        // Bypasses the compare-and-set transitions, so any state can be forced regardless of the
        // watcher.
        this.state.set(newState);
    }

    public AgentState getState() {
        return state.get();
    }
}
