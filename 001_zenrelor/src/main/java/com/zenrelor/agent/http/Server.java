package com.zenrelor.agent.http;

import com.google.common.base.Preconditions;
import com.zenrelor.agent.Main;
import com.zenrelor.agent.ZenrelorLifecycle;
import com.zenrelor.agent.config.AgentConfig;
import com.zenrelor.agent.config.DefaultExtensionEndpoint;
import com.zenrelor.agent.config.ExtensionConfig;
import com.zenrelor.agent.config.ServerConfig;
import com.zenrelor.agent.config.ServiceProfileFactory;
import com.zenrelor.agent.db.DatabaseProfile;
import com.zenrelor.agent.extension.DefaultExtensionWebApplication;
import com.zenrelor.agent.extension.EndpointPropertySource;
import com.zenrelor.agent.file.FilesystemProfile;
import com.zenrelor.agent.http.connector.ConnectorHttpClient;
import com.zenrelor.agent.http.connector.ConnectorHttpRequestHandler;
import com.zenrelor.agent.http.connector.ConnectorHttpResponseHandler;
import com.zenrelor.agent.jmelody.AdvancedMonitoringFilter;
import com.zenrelor.agent.jmelody.AdvancedReportServlet;
import com.zenrelor.agent.jmelody.DownloadJMDataServlet;
import com.zenrelor.agent.jmelody.DownloadJMHeapDataServlet;
import com.zenrelor.agent.jmelody.JMTools;
import com.zenrelor.agent.jms.JmsConnectionProfile;
import com.zenrelor.agent.net.HealthServlet;
import com.zenrelor.agent.net.RequestLookupTable;
import com.zenrelor.agent.net.jetty.StreamingConnector;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.binder.jetty.InstrumentedQueuedThreadPool;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.bull.javamelody.ReportServlet;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.AbstractConnector;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.component.LifeCycle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.AnnotatedGenericBeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.PropertySource;
import org.springframework.util.Assert;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class Server implements ZenrelorLifecycle, ApplicationContextAware {
    /**
     * 65536 bytes. It is the Jetty output buffer size and the streaming connector's output size,
     * and it sets the gzip threshold: 65536 / 64 = 1024 bytes.
     */
    public static final int OUTPUT_BUFFER_SIZE = 64 * 1024;

    static {
        // Route java.util.logging through SLF4J
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        // This runs after the root handlers are removed, so java.util.logging records go only to
        // SLF4J and the default console handler does not print them as well.
        SLF4JBridgeHandler.install();
    }

    private static final Logger LOG = LoggerFactory.getLogger(Server.class);

    public static final String CONNECTOR_CONFIG = "conf/config.yml";

    /**
     * Built in full by the constructor but not started; start() and stop() act on it.
     */
    private final org.eclipse.jetty.server.Server jetty;
    /**
     * The one context every servlet and filter is added to, whether by the with* methods or by
     * initSpringDispatchers.
     */
    private final ServletContextHandler servlets;

    /**
     * Null until Spring calls setApplicationContext; it becomes the parent of every dispatcher
     * context and supplies the JavaMelody beans.
     */
    private ApplicationContext applicationContext;

    /**
     * Read through the supplier: initSpringDispatchers calls get() once to list endpoints, and
     * each EndpointPropertySource is handed the supplier itself.
     */
    private final Supplier<ExtensionConfig> extensionConfig;
    private final ClassLoader extensionClassLoader;
    /**
     * May be null, in which case no RequestResolvingFilter is installed.
     */
    private final RequestLookupTable requestLookupTable;
    /**
     * Passed only to the JsonResponseFactory behind /query.
     */
    private final boolean buffered;

    public Server(URI uri, ServerConfig config, RequestLookupTable requestLookupTable) {
        // Buffering defaults to on when there is no agent config: a null config gives true, and a
        // config with enableBuffering false gives false.
        this(uri, config, requestLookupTable, config.agentConfig().get() == null || config.agentConfig().get().isEnableBuffering());
    }

    /**
     * A null uri selects the in-process connector at context "/"; otherwise the scheme must be
     * http, or checkState throws IllegalStateException before the port or host is applied.
     */
    public Server(@Nullable URI uri, ServerConfig config, RequestLookupTable requestLookupTable, boolean buffered) {
        this.extensionConfig = config.extensionConfig();
        this.extensionClassLoader = config.getExtensionClassLoader();

        this.requestLookupTable = requestLookupTable;
        this.buffered = buffered;

        // The pool's metrics go to the global Micrometer registry. Its non-daemon threads keep the
        // JVM alive while Jetty runs, and it holds 2 to 200 threads, retiring idle ones after 60
        // seconds.
        InstrumentedQueuedThreadPool queuedThreadPool =
                new InstrumentedQueuedThreadPool(Metrics.globalRegistry, List.of());
        queuedThreadPool.setName("connector-jetty");
        queuedThreadPool.setDaemon(false);
        queuedThreadPool.setMinThreads(2);
        queuedThreadPool.setMaxThreads(200);
        queuedThreadPool.setIdleTimeout(60 * 1000);

        var jetty = new org.eclipse.jetty.server.Server(queuedThreadPool);

        var httpConfiguration = new HttpConfiguration();
        // Leaves Jetty's version out of the Server response header.
        httpConfiguration.setSendServerVersion(false);

        httpConfiguration.setOutputBufferSize(OUTPUT_BUFFER_SIZE);

        var httpConnectionFactory = new HttpConnectionFactory(httpConfiguration);
        String contextPath;
        final Connector connector;
        if (uri == null) {
            // No socket is opened here; requests reach this connector only through the client
            // returned by toConnectorHttpClient.
            connector = new StreamingConnector(jetty, httpConnectionFactory, 4096, OUTPUT_BUFFER_SIZE);
            contextPath = "/";
        } else {
            var serverConnector = new ServerConnector(jetty, httpConnectionFactory);
            Preconditions.checkState("http".equalsIgnoreCase(uri.getScheme()), "Only plain HTTP is supported");
            serverConnector.setPort(uri.getPort());
            serverConnector.setHost(uri.getHost());
            connector = serverConnector;
            contextPath = Objects.requireNonNullElse(uri.getPath(), "/");
        }

        var agentConfig = config.agentConfig().get();
        if (agentConfig != null) {
            // The configured idle timeout applies to whichever connector was chosen; the cast
            // treats both kinds as AbstractConnector.
            long idleTimeout = agentConfig.getIdleTimeout().toMillis();
            ((AbstractConnector) connector).setIdleTimeout(idleTimeout);
        }
        jetty.addConnector(connector);

        // The collection holds this one servlet context; when compression is on, the gzip handler
        // wraps it.
        var contexts = new ContextHandlerCollection();
        var servletHandler = createServletHandler(contextPath);
        contexts.addHandler(servletHandler);
        this.servlets = servletHandler;
        // Compression needs an agent config with compression enabled; without an agent config it
        // stays off.
        boolean enableCompression = agentConfig != null && agentConfig.isEnableCompression();
        if (enableCompression) {
            var gzipHandler = new GzipHandler();
            // Responses under 1024 bytes, and MIME types not listed below, are sent uncompressed.
            gzipHandler.setMinGzipSize(OUTPUT_BUFFER_SIZE / 64);
            gzipHandler.addIncludedMimeTypes("text/plain,text/html,text/xml,text/css,text/javascript,application/json,application/javascript");
            gzipHandler.setHandler(contexts);
            jetty.setHandler(gzipHandler);
        } else {
            jetty.setHandler(contexts);
        }

        LOG.info("Response data compression is {}", enableCompression ? "enabled" : "disabled");

        // Assigned last; nothing is started until start().
        this.jetty = jetty;
    }

    /**
     * Builds a context without sessions, with forms up to 128 * 1024 * 1024 = 134217728 bytes
     * (toIntExact would throw if that left int range) and UTF-8 for requests that name no charset.
     */
    private static ServletContextHandler createServletHandler(String contextPath) {
        var servletHandler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        servletHandler.setContextPath(contextPath);
        servletHandler.setMaxFormContentSize(Math.toIntExact(128 * 1024 * 1024));
        servletHandler.setDefaultRequestCharacterEncoding(StandardCharsets.UTF_8.name());
        return servletHandler;
    }

    /**
     * Finds a StreamingConnector, which exists only when the server was built without a URI. If
     * there is none, it still returns a client, but that client throws IllegalStateException on
     * first use rather than on this call.
     */
    public ConnectorHttpClient toConnectorHttpClient() {
        final Optional<StreamingConnector> connector =
                Stream.of(jetty.getConnectors())
                        .filter(StreamingConnector.class::isInstance)
                        .map(StreamingConnector.class::cast)
                        .findAny();

        return connector.map(LocalConnectorHttpClient::new)
                .map(ConnectorHttpClient.class::cast)
                .orElseGet(() -> new ConnectorHttpClient() {
                    @Override
                    public ConnectorHttpRequestHandler createRequest(ConnectorHttpResponseHandler responseHandler) {
                        throw new IllegalStateException("Embedded server is awaiting socket requests, local connector is not enabled");
                    }

                    @Override
                    public String nameForLogging() {
                        throw new IllegalStateException();
                    }
                });
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Maps /query; the buffered flag chosen at construction sets the mode of its
     * JsonResponseFactory.
     */
    public Server withDatabaseSupport(ServiceProfileFactory<DatabaseProfile> databases) {
        QueryServlet queryServlet = new QueryServlet(new JsonResponseFactory(buffered), databases);
        servlets.addServlet(new ServletHolder(queryServlet), "/query");
        return this;
    }

    public Server withFileSupport(ServiceProfileFactory<FilesystemProfile> files) {
        FileServlet fileServlet = new FileServlet(files);
        servlets.addServlet(new ServletHolder(fileServlet), "/file_command");
        return this;
    }

    /**
     * One servlet instance sits behind two holders, so both the exact /jms path and anything
     * beneath /jms/ reach it.
     */
    public Server withJmsSupport(ServiceProfileFactory<JmsConnectionProfile> jms) {
        JmsServlet jmsServlet = new JmsServlet(jms);
        servlets.addServlet(new ServletHolder(jmsServlet), "/jms");
        servlets.addServlet(new ServletHolder(jmsServlet), "/jms/*");
        return this;
    }

    /**
     * The ping servlet at /agent/ping is given the config-version supplier, not a fixed value.
     */
    public Server withHealthCheck(Supplier<Integer> configVersion) {
        HealthServlet healthServlet = new HealthServlet(configVersion);
        servlets.addServlet(new ServletHolder(healthServlet), "/agent/ping");
        return this;
    }

    /**
     * Each call builds a separate child context whose parent is the main ApplicationContext, so
     * the main context's beans are visible to it. The optional property source is added first and
     * so takes precedence over every other source. refresh() runs here, so a bad configuration
     * class fails during initSpringDispatchers.
     */
    private DispatcherServlet createRestDispatcher(Class<?> configurationClass, BeanDefinitionRegistryPostProcessor beanDefiner,
                                                   PropertySource<?> propertySource) {
        var wac = new AnnotationConfigWebApplicationContext();
        wac.setParent(applicationContext);
        if (beanDefiner != null) {
            wac.addBeanFactoryPostProcessor(beanDefiner);
        }
        if (propertySource != null) {
            wac.getEnvironment().getPropertySources().addFirst(propertySource);
        }
        wac.register(configurationClass);
        wac.setServletContext(servlets.getServletContext());
        wac.refresh();

        return new DispatcherServlet(wac);
    }

    private void initPerfLogging() {
        var filter = new ResponseMeteringFilter();
        addServletFilter(filter);
    }

    private void initContextLogging() {
        var filter = new LoggingContextFilter();
        addServletFilter(filter);
    }

    private void initAdditionalRequestFilters() {
        Filter filter = new GzipBodyDecompressFilter();
        addServletFilter(filter);
    }

    private void initContextClassLoader() {
        var filter = new ExtensionClassLoaderFilter(extensionClassLoader);
        addServletFilter(filter);
    }

    private void initRequestContext(RequestLookupTable lookupTable) {
        var filter = new RequestResolvingFilter(lookupTable);
        addServletFilter(filter);
    }

    private void addServletFilter(FilterHolder filterHolder) {
        servlets.addFilter(filterHolder, "/*", EnumSet.of(DispatcherType.REQUEST));
    }

    private void addServletFilter(Filter filter) {
        addServletFilter(new FilterHolder(filter));
    }

    /**
     * Does nothing when JMTools reports JavaMelody disabled. Otherwise it fetches the monitoring
     * filter bean and registers it with JMTools. It passes the custom report names as one
     * comma-joined list plus each report's own entry, samples every second, and limits sampling to
     * Main's package.
     */
    private void optionalInitJavaMelody() {
        if (!JMTools.isEnabled()) {
            return;
        }

        AdvancedMonitoringFilter filter = applicationContext.getBean(AdvancedMonitoringFilter.class);
        JMTools.setMonitoringFilter(filter);

        FilterHolder filterHolder = new FilterHolder();
        filterHolder.setFilter(filter);
        filterHolder.setInitParameter("custom-reports", String.join(",", AdvancedReportServlet.CUSTOM_REPORTS.keySet()));
        AdvancedReportServlet.CUSTOM_REPORTS.forEach(filterHolder::setInitParameter);
        filterHolder.setInitParameter("sampling-seconds", "1");
        filterHolder.setInitParameter("sampling-included-packages", Main.class.getPackageName());

        addServletFilter(filterHolder);

        // The report, data download and heap dump servlets are only mounted together with the
        // monitoring filter.
        servlets.addServlet(new ServletHolder(new ReportServlet()), "/monitoring");
        servlets.addServlet(new ServletHolder(applicationContext.getBean(DownloadJMDataServlet.class)), "/melody_data");
        servlets.addServlet(new ServletHolder(applicationContext.getBean(DownloadJMHeapDataServlet.class)), "/heap_dump");
    }

    @PostConstruct
    public void initSpringDispatchers() {
        // Fails fast if Spring has not yet called setApplicationContext, because the dispatcher
        // contexts and the JavaMelody beans depend on it.
        Assert.notNull(applicationContext, "ApplicationContext not injected properly.");

        // Metering is decided once, at init time, so turning trace logging on later does not add
        // the filter.
        if (LOG.isTraceEnabled()) {
            initPerfLogging();
        }

        // This call order fixes the filter chain: metering, logging context, JavaMelody, body
        // decompression, extension class loader, then request resolving.
        initContextLogging();
        optionalInitJavaMelody();
        initAdditionalRequestFilters();
        initContextClassLoader();
        if (requestLookupTable != null) {
            initRequestContext(requestLookupTable);
        }

        // The core API dispatcher has no extra bean definer or property source.
        DispatcherServlet dispatcherServlet = createRestDispatcher(WebApplication.class, null, null);
        this.servlets.addServlet(new ServletHolder(dispatcherServlet), "/api/*");

        ExtensionConfig ec = extensionConfig.get();
        // With no extension config, no /ext mappings are created.
        if (ec != null) {
            for (var endpoint: ec.getEndpoints()) {
                // Every endpoint gets its own child context, so each can define a bean named
                // "controller" (built from its controller class) and a "zenrelorEndpoint"
                // singleton without clashing with the others.
                dispatcherServlet = createRestDispatcher(DefaultExtensionWebApplication.class, new BeanDefinitionRegistryPostProcessor() {
                    @Override
                    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
                        AnnotatedGenericBeanDefinition beanDef = new AnnotatedGenericBeanDefinition(endpoint.controllerClass());
                        registry.registerBeanDefinition("controller", beanDef);
                    }

                    @Override
                    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
                        beanFactory.registerSingleton("zenrelorEndpoint", endpoint);
                    }
                }, new EndpointPropertySource(endpoint.name(), extensionConfig));
                this.servlets.addServlet(new ServletHolder(dispatcherServlet), "/ext/" + endpoint.name() + "/*");
            }
        }
    }

    @Override
    public void start() {
        LOG.info("Starting embedded server...");

        // The listener is registered before jetty.start() so it sees the started event.
        jetty.addEventListener(new LifeCycle.Listener() {
            @Override
            public void lifeCycleStarted(LifeCycle event) {
                LOG.info("Embedded server ready to accept requests");
            }
        });

        try {
            jetty.start();
        } catch (Exception e) {
            // Jetty's checked startup exception is wrapped, so callers get an unchecked failure.
            throw new RuntimeException("Embedded server startup failed", e);
        }
    }

    @Override
    public boolean isRunning() {
        // True while Jetty is starting as well as once it has started.
        return jetty.isRunning();
    }

    @Override
    public boolean isAvailable() {
        // True only after startup has completed, unlike isRunning.
        return jetty.isStarted();
    }

    @Override
    public void stop(Runnable callback) {
        LOG.info("Shutting down embedded server...");

        // The callback runs from Jetty's stopped event, not when stop() returns, so the caller is
        // told only after the server has actually stopped.
        jetty.addEventListener(new LifeCycle.Listener() {
            @Override
            public void lifeCycleStopped(LifeCycle event) {
                LOG.info("Embedded server stopped");
                callback.run();
            }
        });

        try {
            jetty.stop();
        } catch (Exception e) {
            throw new RuntimeException("Embedded server shutdown failed", e);
        }
    }

    @PreDestroy
    public void destroy() {
        // If a stop is still in progress, join blocks until the server's threads finish. On
        // interrupt it restores the flag and proceeds to destroy anyway.
        if (jetty.isStopping()) {
            // Wait for shutdown callback
            try {
                jetty.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        jetty.destroy();
    }
}
