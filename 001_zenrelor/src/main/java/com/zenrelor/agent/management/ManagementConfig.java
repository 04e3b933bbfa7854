/*
 * Turns the mgmt-listen property into an embedded Jetty management endpoint. The constructor
 * parses the value into an http URI. address(), port() and prefix() derive the bind host, port and
 * context path from it, each with a default. managementServer then builds a child web context with
 * ManagementApp behind a DispatcherServlet, adds JavaMelody servlets when that configuration is
 * present, and hands an unstarted Jetty server on a small thread pool to ManagementServer. The
 * class applies only when ManagementEnabled matches.
 */
package com.zenrelor.agent.management;

import com.zenrelor.agent.jmelody.JMAppConfiguration;
import com.zenrelor.agent.net.AgentNonRecoverableException;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.env.Environment;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

@Conditional(ManagementEnabled.class)
public class ManagementConfig {
    public static final String LISTENING_PREFIX_DEFAULT = "/";
    private static final Logger LOG = LoggerFactory.getLogger(ManagementConfig.class);
    private static final String LISTENING_PROTO_DEFAULT = "http";
    private static final String LISTENING_ADDRESS_DEFAULT = "127.0.0.1";
    private static final int LISTENING_PORT_DEFAULT = 80;
    public static final String UI_MONITORING_PATH = "/monitoring";
    /**
     * Parsed once in the constructor. Its scheme is exactly http, because any other value fails
     * construction.
     */
    private final URI listen;
    /**
     * Optional; when it is null, no JavaMelody servlets are registered.
     */
    @Autowired(required = false)
    private JMAppConfiguration jmAppConfiguration;

    /**
     * Reads environment and constructs Agent management endpoint application configuration.
     */
    @Autowired
    public ManagementConfig(Environment env) {
        String uri = env.getProperty("mgmt-listen");
        // ManagementEnabled only checks that the property exists, so an empty or blank value
        // passes that condition and fails here.
        if (StringUtils.isBlank(uri)) {
            throw new IllegalArgumentException("mgmt-listen option expected");
        }
        // Default protocol (scheme) is supposed to be http, but for URI parsing proto should present
        String uriWithProto = uri.contains("://") ? uri : (LISTENING_PROTO_DEFAULT + "://" + uri);
        try {
            listen = URI.create(uriWithProto);
        } catch (IllegalArgumentException e) {
            throw new AgentNonRecoverableException(
                    "Management listening URI has invalid format: [" + uri + "]", e);
        }
        if (!LISTENING_PROTO_DEFAULT.equals(listen.getScheme())) {
            throw new AgentNonRecoverableException(
                    "Management listening URI supports HTTP protocol only for now");
        }
    }

    /**
     * @return the local address to bind to, loopback if no host is given
     */
    public final InetAddress address() {
        String host = listen.getHost();
        if (host == null || host.isBlank()) host = LISTENING_ADDRESS_DEFAULT;
        final InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            throw new AgentNonRecoverableException(
                    "Management listening endpoint trying to bind to unresolvable address: [" + host + "]");
        }
        if (!address.isAnyLocalAddress() && !address.isSiteLocalAddress() && !address.isLoopbackAddress())
            throw new AgentNonRecoverableException(
                    "Management listening endpoint trying to bind to some external address: [" + host + "]");
        return address;
    }

    /**
     * For example, host:9090 yields 9090 and a bare host yields 80.
     */
    public final int port() {
        // URI reports -1 when no port is given
        return listen.getPort() <= 0 ? LISTENING_PORT_DEFAULT : listen.getPort();
    }

    public final String prefix() {
        String path = listen.getPath();
        // For example, host:8080 has an empty path and gives /, while host:8080/mgmt gives /mgmt.
        if (StringUtils.isBlank(path)) return LISTENING_PREFIX_DEFAULT;
        return StringUtils.prependIfMissing(path, LISTENING_PREFIX_DEFAULT);
    }

    @Bean
    public ManagementServer managementServer(ApplicationContext applicationContext) {
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        // The parent link lets management controllers use beans of the main application context.
        context.setParent(applicationContext);
        context.register(ManagementApp.class);
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath(prefix());
        // May add JavaMelody components if enabled
        addOptionalJavaMelodyComponents(handler);
        // The DispatcherServlet takes every path under the prefix. The exact JavaMelody mappings
        // added before it still win for their own paths.
        handler.addServlet(
                new ServletHolder(new DispatcherServlet(context)),
                "/*"
        );
        QueuedThreadPool queuedThreadPool = new QueuedThreadPool();
        queuedThreadPool.setName("management-jetty");
        // Non-daemon threads keep the JVM alive while the server runs. The pool grows from 1 to at
        // most 5 threads, and idle threads end after 60 seconds.
        queuedThreadPool.setDaemon(false);
        queuedThreadPool.setMinThreads(1);
        queuedThreadPool.setMaxThreads(5);
        queuedThreadPool.setIdleTimeout(60 * 1000);
        Server server = new Server(queuedThreadPool);
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(port());
        // address() may throw AgentNonRecoverableException here, which fails creation of this
        // bean.
        connector.setHost(address().getHostAddress());
        server.setHandler(handler);
        server.addConnector(connector);

        // The server is not started yet; ManagementServer.init starts it.
        return new ManagementServer(server);
    }

    private void addOptionalJavaMelodyComponents(ServletContextHandler handler) {
        if (jmAppConfiguration == null) return;

        ServletHolder ui = new ServletHolder(jmAppConfiguration.reportServlet());
        handler.addServlet(ui, UI_MONITORING_PATH);
        LOG.info("You can get direct access to the JavaMelody UI as {}{}", listen, UI_MONITORING_PATH);
        handler.addServlet(new ServletHolder(jmAppConfiguration.downloadJMDataServlet()), "/melody_data");
        handler.addServlet(new ServletHolder(jmAppConfiguration.downloadJMHeapDataServlet()), "/heap_dump");
    }
}
