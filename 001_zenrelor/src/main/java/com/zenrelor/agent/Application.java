/*
 * Wires the agent's Spring context from command-line properties and a YAML bootstrap file whose
 * path comes from the "conf" property. Shared pieces are built in every mode: the TLS context,
 * logging, Prometheus metrics and the ServerConfig, which comes from the same file plus, when
 * allowed, a check-in step. Beans marked with AgentEnabled add the gateway side: one outbound
 * client per gateway address for each traffic kind, JWT-signed check-in and subscription lists,
 * and hubs that pass JMS, Kafka and SAP events to webhooks. Per-protocol ServiceProfileFactory
 * beans read their own section of ServerConfig. Setting "connector-listen" switches on connector
 * mode, and creation order rests on DependsOn and on bean methods calling each other.
 */
package com.zenrelor.agent;

import com.zenrelor.agent.async.AsyncExecutor;
import com.zenrelor.agent.async.ProcessExecutor;
import com.zenrelor.agent.async.watchdog.AsyncTaskWatchdog;
import com.zenrelor.agent.async.watchdog.AsyncTaskWatchdogImpl;
import com.zenrelor.agent.availability.AvailabilityConfig;
import com.zenrelor.agent.config.AgentConfig;
import com.zenrelor.agent.config.ConfigurationHelper;
import com.zenrelor.agent.config.FileWatcherBase;
import com.zenrelor.agent.config.GatewayAddress;
import com.zenrelor.agent.config.HttpProxyConfig;
import com.zenrelor.agent.config.LoggingConfigurer;
import com.zenrelor.agent.config.PlatformFileWatcher;
import com.zenrelor.agent.config.SecretsProviderHolder;
import com.zenrelor.agent.config.ServerConfig;
import com.zenrelor.agent.config.ServiceProfileFactory;
import com.zenrelor.agent.config.ThirdPartySecretsProviderHolder;
import com.zenrelor.agent.config.ThirdPartySecretsProviderHolderImpl;
import com.zenrelor.agent.config.TimestampFileWatcher;
import com.zenrelor.agent.config.ZenrelorSecretsProvider;
import com.zenrelor.agent.db.DataSourceAndEngine;
import com.zenrelor.agent.db.DataSourceFactory;
import com.zenrelor.agent.db.DatabaseProfile;
import com.zenrelor.agent.file.FilesystemProfile;
import com.zenrelor.agent.file.OnPremFileURLResolver;
import com.zenrelor.agent.file.StagingArea;
import com.zenrelor.agent.file.StagingFileUploader;
import com.zenrelor.agent.file.Uploads;
import com.zenrelor.agent.ftp.FtpProfile;
import com.zenrelor.agent.http.AgentCheckinService;
import com.zenrelor.agent.http.JsonResponseFactory;
import com.zenrelor.agent.http.RandomBalancingProxyFactoryBean;
import com.zenrelor.agent.http.Server;
import com.zenrelor.agent.http.WebhookSend;
import com.zenrelor.agent.http.connector.ConnectorHttpClient;
import com.zenrelor.agent.http.outbound.GatewayHttpClient;
import com.zenrelor.agent.http.outbound.OutboundDestination;
import com.zenrelor.agent.jmelody.JMAppConfiguration;
import com.zenrelor.agent.jmelody.SpringMonitoringProxy;
import com.zenrelor.agent.jms.JmsConnectionProfile;
import com.zenrelor.agent.jms.JmsReceiverHub;
import com.zenrelor.agent.jms.JmsSubscription;
import com.zenrelor.agent.jms.JmsSubscriptionList;
import com.zenrelor.agent.jwt.JwtHolder;
import com.zenrelor.agent.kafka.ConsumerRegistry;
import com.zenrelor.agent.kafka.KafkaConnectionProfile;
import com.zenrelor.agent.kafka.KafkaConsumerHub;
import com.zenrelor.agent.kafka.KafkaSubscription;
import com.zenrelor.agent.kafka.KafkaSubscriptionList;
import com.zenrelor.agent.kafka.ZenrelorKafkaConsumer;
import com.zenrelor.agent.ldap.LdapProfile;
import com.zenrelor.agent.management.ManagementConfig;
import com.zenrelor.agent.net.Agent;
import com.zenrelor.agent.net.AgentGroup;
import com.zenrelor.agent.net.AgentNonRecoverableException;
import com.zenrelor.agent.net.AgentSSLContext;
import com.zenrelor.agent.net.GatewayCheck;
import com.zenrelor.agent.net.RequestLookupTable;
import com.zenrelor.agent.net.RequestLookupTableImpl;
import com.zenrelor.agent.net.VertxHttpClient;
import com.zenrelor.agent.ntlm.NtlmProfile;
import com.zenrelor.agent.sap.SapProfile;
import com.zenrelor.agent.sap.SapSubscription;
import com.zenrelor.agent.sap.SapSubscriptionList;
import com.zenrelor.agent.sap.SubscriptionMonitor;
import com.zenrelor.agent.sap.start.SapStarter;
import com.zenrelor.agent.script.ScriptProfile;
import com.zenrelor.agent.sftp.SftpProfile;
import com.zenrelor.agent.smb.SmbProfile;
import com.zenrelor.agent.subscription.SubscriptionList;
import com.zenrelor.agent.subscription.ToggleSubscriptionList;
import com.zenrelor.agent.subscription.ValidatedSubscriptionList;
import com.zenrelor.agent.telemetry.log.LoggingConfigWatch;
import com.zenrelor.agent.telemetry.metric.InstanceMetrics;
import com.zenrelor.agent.telemetry.metric.JfrMetrics;
import com.zenrelor.agent.telemetry.metric.MetricsConfigurer;
import com.zenrelor.agent.telemetry.metric.PrometheusMetricsExporter;

import io.jsonwebtoken.SignatureAlgorithm;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmCompilationMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmHeapPressureMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.FileDescriptorMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.binder.system.UptimeMetrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.core.env.Environment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.util.Assert;
import org.springframework.web.client.RestOperations;

/**
 * As a full Configuration class, a call from one bean method to another returns the container's
 * single instance rather than a new object, so serverConfig(), agentSSLContext() and the rest are
 * shared wherever they are called; the private helpers are not beans and run anew on every call.
 */
@Configuration
@Import({JMAppConfiguration.class, AvailabilityConfig.class, ManagementConfig.class})
public class Application {

   private static final Logger LOG = LoggerFactory.getLogger(Application.class);

   // Source of every command-line option read in this class, such as "conf", "gateway", "key",
   // "metrics-interval" and "connector-listen".
   private final Environment env;

   public Application(final Environment env) {
      this.env = env;
   }

   // Path of the bootstrap file, defaulting to conf/config.yml; bootstrapConfiguration,
   // serverConfig and configWatcher all read this same path.
   private String config() {
      return env.getProperty("conf", "conf/config.yml");
   }

   @Bean
   @Conditional(AgentEnabled.class)
   public List<GatewayAddress> gatewayAddresses() {
      // The "gateway" option may name several addresses; GatewayAddress.parse turns it into the
      // list from which agentGroup builds one Agent per entry and each outbound factory builds one
      // client per entry.
      final String gatewayString = env.getProperty("gateway", Config.getDefaultGateway());
      return GatewayAddress.parse(gatewayString);
   }

   @Bean
   public AgentSSLContext agentSSLContext() {
      final String key = env.getProperty("key");
      final String pem = env.getProperty("pem");
      final String certs = env.getProperty("cert");

      // In connector mode the context is returned as built from the key, PEM and certificate
      // options; in every other mode validated() is applied before any bean receives it.
      final AgentSSLContext sslContext = new AgentSSLContext(key, pem, certs);
      return isConnectorMode() ? sslContext : sslContext.validated();
   }

   // Not a bean, so each call builds a new LoggingConfigurer from the "logging" section;
   // logsConfigurer, logsExporter and prometheusMeterRegistry each work with their own instance.
   private LoggingConfigurer loggingConfigurer() {
      return new LoggingConfigurer(env, bootstrapConfiguration().getSection("logging"));
   }

   @Bean
   LoggingConfigurer logsConfigurer() {
      return loggingConfigurer().setupBasic();
   }

   @Bean
   @Conditional(AgentEnabled.class)
   LoggingConfigurer logsExporter() {
      // The cloud appender is given the LOGS gateway client, which exists only when the agent is
      // enabled, so this bean carries the same condition.
      return loggingConfigurer().setupCloudAppender(logsOutboundHttpClient());
   }

   @Bean
   @Conditional(AgentEnabled.class)
   @DependsOn({"logsConfigurer", "logsExporter"})
   Object gatewayInitialHandshake() {
      // Runs only after both logging beans exist, then invokes a GatewayCheck against every
      // configured gateway address with the bootstrap proxy settings; the bean itself is null and
      // exists only for this startup side effect.
      final HttpProxyConfig proxy = bootstrapProxyOptions();
      final AgentSSLContext agentSslContext = agentSSLContext();
      gatewayAddresses().forEach(address -> new GatewayCheck(agentSslContext, proxy, address).invoke());
      return null;
   }

   @Bean
   @Conditional(AgentEnabled.class)
   @DependsOn({"agentSSLContext", "apiOutboundHttpClient"})
   public AgentCheckinService checkinService() {
      // The token's subject and signing key come from the client certificate context; see
      // jwtHolderBuilder for the algorithm and lifetimes.
      JwtHolder jwt = jwtHolderBuilder(agentSSLContext()).build();
      return new AgentCheckinService(apiOutboundHttpClient(), jwt);
   }

   @Bean
   public com.zenrelor.agent.config.Configuration bootstrapConfiguration() {
      final FileSystemResource resource = new FileSystemResource(config());
      // A missing file stops startup with AgentNonRecoverableException; the message carries only
      // the file name, not the full path.
      if (!resource.exists()) {
         throw new AgentNonRecoverableException("Missing agent configuration file: " + resource.getFilename());
      }
      return com.zenrelor.agent.config.Configuration.fromSource(resource);
   }

   @Bean
   @DependsOn("bootstrapConfiguration")
   public HttpProxyConfig bootstrapProxyOptions() {
      // When no proxy is configured the bean is null, and GatewayCheck and every GatewayHttpClient
      // then receive null as their proxy settings.
      return ConfigurationHelper.getProxyOptions(env, bootstrapConfiguration()).orElse(null);
   }

   @Bean
   public PrometheusMeterRegistry prometheusMeterRegistry() {
      // With cloud telemetry off this returns null; metricsConfigurer then gets empty lists and
      // metricsExporter returns null, which is why both take a Nullable parameter.
      return loggingConfigurer().isCloudTelemetryEnabled() ? new PrometheusMeterRegistry(PrometheusConfig.DEFAULT) : null;
   }

   private Duration getMetricsInterval() {
      // The option is in whole seconds: "30" gives 30 seconds and an absent option gives one
      // minute, while a non-numeric value makes Integer.parseInt throw NumberFormatException when
      // a bean using it is created.
      return Optional.ofNullable(env.getProperty("metrics-interval")).map(Integer::parseInt)
         .map(Duration::ofSeconds).orElse(Duration.ofMinutes(1L));
   }

   @Bean
   public JfrMetrics jfrMetrics() {
      return new JfrMetrics(getMetricsInterval());
   }

   @Bean
   public MetricsConfigurer metricsConfigurer(@Nullable PrometheusMeterRegistry prometheusMeterRegistry) {
      // Without a registry both lists are empty, so no JVM, system, instance or JFR binders are
      // attached; with one, jfrMetrics() refers to the shared JfrMetrics bean.
      Collection<MeterRegistry> registries = prometheusMeterRegistry != null ? List.of(prometheusMeterRegistry) : List.of();
      Collection<MeterBinder> binders = prometheusMeterRegistry != null ? List.of(
         new ClassLoaderMetrics(), new JvmCompilationMetrics(), new JvmGcMetrics(), new JvmHeapPressureMetrics(),
         new JvmMemoryMetrics(), new JvmThreadMetrics(), new FileDescriptorMetrics(),
         new ProcessorMetrics(), new UptimeMetrics(), new InstanceMetrics(), jfrMetrics())
         : List.of();
      return new MetricsConfigurer(registries, binders);
   }

   @Bean
   @Conditional(AgentEnabled.class)
   public PrometheusMetricsExporter metricsExporter(@Nullable PrometheusMeterRegistry prometheusMeterRegistry) {
      if (prometheusMeterRegistry != null) {
         // Sends the registry's data through the METRICS gateway client at the same interval that
         // JfrMetrics uses.
         return new PrometheusMetricsExporter(prometheusMeterRegistry, getMetricsInterval(), metricsOutboundHttpClient());
      }
      return null;
   }

   // Whether to load server config from cloud
   private boolean cloudConfigEnabled() {
      // Order matters because of short-circuiting: connector mode, the "conf-cloud-off" option or
      // config.cloud set to false each end the test before checkinService() is touched,
      // config.cloud counts as true when absent, and checkIn() is called last so its result
      // decides only when the first three tests pass.
      return !isConnectorMode()
         && !env.containsProperty("conf-cloud-off")
         && bootstrapConfiguration().getSection("config").getBooleanOrDefault("cloud", true)
         && checkinService().checkIn();
   }

   @Bean
   @DependsOn("serverConfig")
   public RequestLookupTable requestLookupTable() {
      return new RequestLookupTableImpl();
   }

   @Bean
   public ApplicationListener<ContextClosedEvent> requestLookupTableMonitor(RequestLookupTable requestLookupTable) {
      // Runs when the context closes: the table is stopped first and then this listener blocks
      // until it has terminated.
      return event -> {
         requestLookupTable.stop();
         requestLookupTable.awaitTermination();
      };
   }

   @Bean
   @Conditional(AgentEnabled.class)
   @DependsOn({"gatewayAddresses", "serverConfig", "requestLookupTable", "agentSSLContext"})
   public AgentGroup agentGroup() {
      final AgentSSLContext agentSslContext = agentSSLContext();
      LOG.info("Agent version: {}, CN: {}, Session ID: {}", Config.getVersion(), agentSslContext.getClientCN(),
         RuntimeMetadata.INSTANCE.getSessionId());

      // One Agent per gateway address, so two addresses give a group of two; every Agent shares
      // one TLS context, the same request lookup table, the same connector client and the same
      // intranet client.
      final Agent[] agents = gatewayAddresses().stream()
         .map(gateway -> {
            final Agent agent = new Agent(gateway.host(), gateway.port());
            agent.setSslContext(agentSslContext);
            // The agent config and proxy settings come from ServerConfig, not from the bootstrap
            // proxy options used for outbound clients.
            agent.setAgentConfig(serverConfig().agentConfig());
            agent.setProxyConfig(serverConfig().proxyOptions());
            agent.setRequestLookupTable(requestLookupTable());
            agent.setConnectorHttpClient(connector().toConnectorHttpClient());
            agent.setIntranetHttpClient(intranetHttpClient());
            // A failure in any single agent ends the whole process with exit code 1 through
            // Launcher.exit.
            agent.setOnFailure(e -> Launcher.exit(1));
            return agent;
         }).toArray(Agent[]::new);

      return SpringMonitoringProxy.wrap(new AgentGroup(agents));
   }

   @Bean
   public ConnectorHttpClient intranetHttpClient() {
      return new VertxHttpClient(serverConfig().httpOptions());
   }

   @Bean
   public SecretsProviderHolder zenrelorSecretsProviderHolder() {
      // This bean exists in every mode, so it checks AgentEnabled itself and only touches the
      // conditional gateway client and JWT beans when the agent is enabled. Otherwise it returns
      // ZenrelorSecretsProvider.NONE.
      if (AgentEnabled.isEnabled(env)) {
         AgentSSLContext agentSslContext = agentSSLContext();
         JwtHolder jwt = jwtHolderBuilder(agentSslContext).build();
         return new ZenrelorSecretsProvider(agentSslContext, apiOutboundHttpClient(), jwt);
      }

      return ZenrelorSecretsProvider.NONE;
   }

   @Bean
   public ThirdPartySecretsProviderHolder thirdPartySecretsProviderHolder() {
      return new ThirdPartySecretsProviderHolderImpl();
   }

   @Bean
   @DependsOn({"agentSSLContext", "thirdPartySecretsProviderHolder"})
   public ServerConfig serverConfig() {
      // Created once, so cloudConfigEnabled() and any check-in it performs run exactly once, while
      // this bean is being built; the file path is the same one bootstrapConfiguration read.
      return new ServerConfig(
             new FileSystemResource(config()),
             env,
             agentSSLContext(),
             thirdPartySecretsProviderHolder(),
             zenrelorSecretsProviderHolder(),
             cloudConfigEnabled());
   }

   @Bean
   @DependsOn({"serverConfig", "databases", "files", "jms", "requestLookupTable"})
   public Server connector() {
      URI uri;

      // Outside connector mode the Server is built with a null URI, yet agentGroup still takes its
      // connector client from it.
      if (!isConnectorMode()) {
         uri = null;
      } else {
         String listen = env.getProperty("connector-listen");
         // A present but blank option still counts as connector mode, so it is rejected here
         // instead of being ignored.
         if (StringUtils.isBlank(listen)) {
            throw new IllegalArgumentException("connector-listen option expected");
         }

         String listenWithProto = listen.contains("://") ? listen : "http://" + listen;
         try {
            uri = URI.create(listenWithProto);
         } catch (IllegalArgumentException e) {
            // URI.create signals bad syntax with IllegalArgumentException; it is rethrown as
            // AgentNonRecoverableException with the raw option value in brackets.
            throw new AgentNonRecoverableException("Connector listening URI has invalid format: [" + listen + "]", e);
         }
      }

      ServerConfig serverConfig = serverConfig();
      return new Server(uri, serverConfig, requestLookupTable())
         .withHealthCheck(serverConfig::getConfigVersion)
         .withDatabaseSupport(databases())
         .withFileSupport(files())
         .withJmsSupport(jms());
   }

   @Bean
   @DependsOn("serverConfig")
   public JsonResponseFactory jsonResponseFactory() {
      // The buffering flag is read once from the agent config when the factory is created.
      return new JsonResponseFactory(serverConfig().agentConfig().get().isEnableBuffering());
   }

   @Bean
   public FileWatcherBase configWatcher() {
      // On Linux a timestamp-based watcher is used, on other systems the platform watcher; both
      // watch the bootstrap file path from config().
      if (SystemUtils.IS_OS_LINUX) {
         LOG.debug("Using timestamp-based file watcher.");
         return new TimestampFileWatcher(new File(config()));
      } else {
         LOG.debug("Using platform file watcher.");
         return new PlatformFileWatcher(new File(config()));
      }
   }

   @Bean
   @DependsOn({"serverConfig", "agentSSLContext"})
   public StagingArea staging() {
      // The staging area is placed by the staging directory from the agent config together with
      // the client CN from the TLS context.
      final String dir = serverConfig().agentConfig().get().getStagingDir();
      final String cn = agentSSLContext().getClientCN();
      return new StagingArea(dir, cn);
   }

   @Bean
   @DependsOn({"serverConfig", "files", "staging"})
   public StagingFileUploader stagingFileUploader() {
      // The URL resolver is built over the filesystem profiles, which is why this bean depends on
      // "files" as well as on staging.
      OnPremFileURLResolver fileUrlResolver = new OnPremFileURLResolver(files());
      return new StagingFileUploader(staging(), serverConfig().proxyOptions(), fileUrlResolver);
   }

   @Bean
   @DependsOn("serverConfig")
   public ServiceProfileFactory<DatabaseProfile> databases() {
      return new ServiceProfileFactory<>("database", serverConfig().getInitialSectionConfig("database"),
         (name, config) -> {
            // This lambda runs for each named database profile, not when the bean is created; it
            // checks that the agent config is set, then builds the DataSource and engine using the
            // extension class loader, and every profile shares the one stagingFileUploader bean.
            final AgentConfig agentConfig = serverConfig().agentConfig().get();
            Assert.notNull(agentConfig, "AgentConfig not initialized");
            final DataSourceAndEngine sourceAndEngine = DataSourceFactory.configureDataSource(config, serverConfig().getExtensionClassLoader());
            final DataSource dataSource = sourceAndEngine.getDataSource();
            return new DatabaseProfile(name, config, dataSource, sourceAndEngine.getEngine(), stagingFileUploader());
         });
   }

   @Bean
   @DependsOn("serverConfig")
   public ServiceProfileFactory<FilesystemProfile> files() {
      // The first argument names the profile kind, the second is that section's initial config,
      // and the constructor reference builds one FilesystemProfile per named entry; the ftp, sftp,
      // smb and ntlm factories follow the same pattern.
      return new ServiceProfileFactory<>("files", serverConfig().getInitialSectionConfig("files"), FilesystemProfile::new);
   }

   @Bean
   @DependsOn("serverConfig")
   public ServiceProfileFactory<FtpProfile> ftp() {
      return new ServiceProfileFactory<>("ftp", serverConfig().getInitialSectionConfig("ftp"), FtpProfile::new);
   }

   @Bean
   @DependsOn("serverConfig")
   public ServiceProfileFactory<SftpProfile> sftp() {
      return new ServiceProfileFactory<>("sftp", serverConfig().getInitialSectionConfig("sftp"), SftpProfile::new);
   }

   @Bean
   ServiceProfileFactory<SmbProfile> smb(ServerConfig serverConfig) {
      return new ServiceProfileFactory<>("smb", serverConfig.getInitialSectionConfig("smb"), SmbProfile::new);
   }

   @Bean
   @DependsOn("serverConfig")
   public ServiceProfileFactory<JmsConnectionProfile> jms() {
      return new ServiceProfileFactory<>("jms", serverConfig().getInitialSectionConfig("jms"), (name, config) ->
         new JmsConnectionProfile(name, config, serverConfig().getExtensionClassLoader()));
   }

   private boolean isConnectorMode() {
      // Connector mode depends only on whether the option is present, so even an empty value
      // enables it.
      return env.getProperty("connector-listen") != null;
   }

   @Bean
   @Conditional(AgentEnabled.class)
   public SubscriptionList<JmsSubscription> jmsSubscriptionList() {
      // The subscription list receives the unbuilt JWT builder and the API gateway client, and the
      // validating wrapper is what gets registered.
      final JwtHolder.Builder jwtBuilder = jwtHolderBuilder(agentSSLContext());
      final JmsSubscriptionList subs = JmsSubscriptionList.create(apiOutboundHttpClient(), jwtBuilder);
      return new ValidatedSubscriptionList<>(subs);
   }

   @Bean
   @DependsOn({"serverConfig", "jms"})
   @Conditional(AgentEnabled.class)
   public JmsReceiverHub receiverHub() {
      final ServerConfig serverConfig = serverConfig();
      final ServiceProfileFactory<JmsConnectionProfile> jms = jms();
      // The subscriptions are wrapped with jms::hasActiveProfiles as their toggle, a method
      // reference on the live factory, so the condition is read against its current profiles.
      final ToggleSubscriptionList<JmsSubscription> subs = new ToggleSubscriptionList<>(jmsSubscriptionList(), jms::hasActiveProfiles);
      return new JmsReceiverHub(subs, webhookSend(), jms, serverConfig.getExtensionClassLoader());
   }

   private RandomBalancingProxyFactoryBean<RestOperations> getOutboundHttpClientFactory(OutboundDestination destination) {
      List<GatewayHttpClient> clients = gatewayAddresses().stream()
            .map(gateway -> {
               try {
                  return new GatewayHttpClient(
                     URI.create("https://" + gateway.host() + ":" + gateway.port() + "/proxy"),
                     destination,
                     agentSSLContext(),
                     bootstrapProxyOptions(),
                     Integer.parseInt(env.getProperty(Launcher.OPTION_MAX_OUTBOUND_CONN, Launcher.OPTION_MAX_OUTBOUND_CONN_DEFAULT)));
               } catch (Exception e) {
                  throw new AgentNonRecoverableException("Unable to create outbound HTTP client", e);
               }
            }).toList();
      // The factory exposes a single RestOperations proxy over all the clients built for this
      // destination, one per gateway address.
      return new RandomBalancingProxyFactoryBean<>(RestOperations.class, clients);
   }

   @Bean
   @Conditional(AgentEnabled.class)
   public RandomBalancingProxyFactoryBean<RestOperations> apiGatewayHttpClientFactory() {
      // The four factory beans differ only in the OutboundDestination they pass: API, WEBHOOKS,
      // METRICS or LOGS.
      return getOutboundHttpClientFactory(OutboundDestination.API);
   }

   @Bean
   @Conditional(AgentEnabled.class)
   public RandomBalancingProxyFactoryBean<RestOperations> webhooksGatewayHttpClientFactory() {
      return getOutboundHttpClientFactory(OutboundDestination.WEBHOOKS);
   }

   @Bean
   @Conditional(AgentEnabled.class)
   public RandomBalancingProxyFactoryBean<RestOperations> metricsGatewayHttpClientFactory() {
      return getOutboundHttpClientFactory(OutboundDestination.METRICS);
   }

   @Bean
   @Conditional(AgentEnabled.class)
   public RandomBalancingProxyFactoryBean<RestOperations> logsGatewayHttpClientFactory() {
      return getOutboundHttpClientFactory(OutboundDestination.LOGS);
   }

   @Bean
   @Conditional(AgentEnabled.class)
   public RestOperations apiOutboundHttpClient() {
      // The proxy taken from the factory is the client injected elsewhere, here for check-in,
      // secrets and subscription lists.
      return apiGatewayHttpClientFactory().getObject();
   }

   @Bean
   @Conditional(AgentEnabled.class)
   public RestOperations webhooksOutboundHttpClient() {
      return webhooksGatewayHttpClientFactory().getObject();
   }

   @Bean
   @Conditional(AgentEnabled.class)
   public RestOperations metricsOutboundHttpClient() {
      return metricsGatewayHttpClientFactory().getObject();
   }

   @Bean
   @Conditional(AgentEnabled.class)
   public RestOperations logsOutboundHttpClient() {
      return logsGatewayHttpClientFactory().getObject();
   }

   @Bean
   @Conditional(AgentEnabled.class)
   public WebhookSend webhookSend() {
      return new WebhookSend(webhooksOutboundHttpClient());
   }

   private JwtHolder.Builder jwtHolderBuilder(final AgentSSLContext ctx) {
      // Returns the builder unbuilt, so subscription lists receive the builder itself while
      // check-in and the secrets provider call build(); tokens carry the client CN, are signed
      // RS256 with the client key, live five minutes and allow five seconds of expiry leeway.
      return JwtHolder.builder()
         .withSubject(ctx.getClientCN())
         .withSigningKey(ctx.getClientKey())
         .withAlgorithm(SignatureAlgorithm.RS256)
         .withTokenTtl(Duration.ofMinutes(5L))
         .withTokenExpirationLeeway(Duration.ofSeconds(5L));
   }

   @Bean
   @DependsOn({"agentSSLContext", "serverConfig", "apiOutboundHttpClient"})
   @Conditional(AgentEnabled.class)
   public SubscriptionList<KafkaSubscription> kafkaSubscriptionList() {
      final JwtHolder.Builder jwtBuilder = jwtHolderBuilder(agentSSLContext());
      final KafkaSubscriptionList subs = KafkaSubscriptionList.create(apiOutboundHttpClient(), jwtBuilder);
      return new ValidatedSubscriptionList<>(subs);
   }

   @Bean
   public ConsumerRegistry<ZenrelorKafkaConsumer<Object, Object>> kafkaConsumerRegistry() {
      return new ConsumerRegistry<>();
   }

   @Bean
   @DependsOn({"serverConfig", "kafkaConsumerRegistry"})
   public ServiceProfileFactory<KafkaConnectionProfile> kafka() {
      return new ServiceProfileFactory<>("kafka", serverConfig().getInitialSectionConfig("kafka"),
         (name, config) -> new KafkaConnectionProfile(name, config, serverConfig().getExtensionClassLoader(), kafkaConsumerRegistry()));
   }

   @Bean
   @DependsOn({"serverConfig", "kafkaSubscriptionList", "kafkaConsumerRegistry", "kafka"})
   @Conditional(AgentEnabled.class)
   public KafkaConsumerHub kafkaConsumerHub() {
      final ServiceProfileFactory<KafkaConnectionProfile> kafka = kafka();
      // Same toggle scheme as the JMS hub: subscriptions are gated by kafka::hasActiveProfiles on
      // the live factory.
      final ToggleSubscriptionList<KafkaSubscription> subs = new ToggleSubscriptionList<>(kafkaSubscriptionList(), kafka::hasActiveProfiles);
      return new KafkaConsumerHub(subs, kafka, webhookSend(), kafkaConsumerRegistry());
   }

   @Bean
   @DependsOn("serverConfig")
   public ServiceProfileFactory<LdapProfile> ldap() {
      return new ServiceProfileFactory<>("ldap", serverConfig(), LdapProfile::new);
   }

   @Bean
   @DependsOn({"agentSSLContext", "serverConfig", "apiOutboundHttpClient"})
   @Conditional(AgentEnabled.class)
   public SubscriptionList<SapSubscription> sapSubscriptionList() {
      final JwtHolder.Builder jwtBuilder = jwtHolderBuilder(agentSSLContext());
      final SapSubscriptionList subs = SapSubscriptionList.create(apiOutboundHttpClient(), jwtBuilder);
      return new ValidatedSubscriptionList<>(subs);
   }

   @Bean
   @DependsOn({"sapSubscriptionList", "sap"})
   @Conditional(AgentEnabled.class)
   public SubscriptionMonitor subscriptionMonitor() {
      final ServiceProfileFactory<SapProfile> sap = sap();
      // SAP subscriptions are gated the same way, by sap::hasActiveProfiles, before the monitor
      // passes events to webhookSend.
      final ToggleSubscriptionList<SapSubscription> subscriptions = new ToggleSubscriptionList<>(sapSubscriptionList(), sap::hasActiveProfiles);
      return new SubscriptionMonitor(subscriptions, webhookSend(), sap);
   }

   @Bean
   @DependsOn("serverConfig")
   public ServiceProfileFactory<SapProfile> sap() {
      // One SapStarter is created with the extension class loader and shared by every SAP profile
      // this factory builds.
      final SapStarter sapStarter = SapStarter.create(serverConfig().getExtensionClassLoader());
      return new ServiceProfileFactory<>("sap", serverConfig().getInitialSectionConfig("sap"), (name, config) -> new SapProfile(name, config, sapStarter));
   }

   @Bean
   @DependsOn("serverConfig")
   public ServiceProfileFactory<NtlmProfile> ntlm() {
      return new ServiceProfileFactory<>("ntlm", serverConfig().getInitialSectionConfig("ntlm"), NtlmProfile::new);
   }

   @Bean
   @DependsOn("serverConfig")
   public ServiceProfileFactory<ScriptProfile> commands() {
      // The same string serves as the factory's name and as the key of the config section it
      // reads.
      final String commandLineScripts = "command_line_scripts";
      return new ServiceProfileFactory<>(
         commandLineScripts, serverConfig().getInitialSectionConfig(commandLineScripts), ScriptProfile::new);
   }

   @Bean
   @DependsOn("staging")
   public Uploads uploads() {
      // Uploads is built over the shared staging area, and the wrapped object is what gets
      // registered and injected.
      return SpringMonitoringProxy.wrap(new Uploads(staging()));
   }

   @Bean
   public LoggingConfigWatch loggingConfigWatch() {
      return new LoggingConfigWatch();
   }

   @Bean
   public AsyncTaskWatchdog asyncTaskWatchdog() {
      return new AsyncTaskWatchdogImpl(Duration.ofMinutes(1), 1000);
   }

   @Bean
   public AsyncExecutor asyncExecutor() {
      // The executor receives the shared watchdog bean, and as with Uploads the wrapped object is
      // the registered bean.
      return SpringMonitoringProxy.wrap(new AsyncExecutor(5, Duration.ofMinutes(5), asyncTaskWatchdog()));
   }

   @Bean
   public ProcessExecutor processExecutor() {
      return SpringMonitoringProxy.wrap(new ProcessExecutor());
   }

}
