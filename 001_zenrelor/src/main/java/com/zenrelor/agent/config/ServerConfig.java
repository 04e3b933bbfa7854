/*
 * Loads the agent configuration from a resource and runs it through a chain of preprocessors: the
 * system-environment one, decryption when the SSL context has a client key, and a secrets
 * preprocessor rebuilt on every load. It exposes the parsed server, extension, proxy and HTTP
 * settings through suppliers. The constructor loads the file once and lets errors fail
 * construction. After that, either handleConfigFileChange reloads the file when auto-reload is on,
 * or reloadFromCloud applies pushed content when cloud config is on; the constructor makes these
 * two modes exclude each other. Both reload paths are synchronized, share reloadContent, publish a
 * ConfigReloadedEvent and then swap the configuration field.
 */
package com.zenrelor.agent.config;

import com.zenrelor.agent.net.AgentNonRecoverableException;
import com.zenrelor.agent.net.AgentSSLContext;
import com.zenrelor.agent.secrets.AwsSecretsProvider;
import com.zenrelor.agent.secrets.AzureSecretsProvider;
import com.zenrelor.agent.secrets.GoogleSecretsProvider;
import com.zenrelor.agent.secrets.SecretsProvider;

import io.vertx.core.http.HttpClientOptions;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertyResolver;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.InputStreamSource;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

public class ServerConfig implements ApplicationEventPublisherAware {
    private static final Logger LOG = LoggerFactory.getLogger(ServerConfig.class);

    private static final Logger LOCAL_LOG = LoggerFactory.getLogger("com.zenrelor.local");

    /**
     * Under cloud config these are the only top-level sections read from the local file. The
     * constructor strips every other section from the file. reloadFromCloud warns when these
     * appear in cloud content, but does not remove them.
     */
    public static final Set<String> IMMUTABLE_SECTIONS =
            Set.of("extensions", "http", "logging",
                   "proxy", "secrets", "server");

    private ApplicationEventPublisher applicationEventPublisher;

    private final Resource configFile;

    /**
     * Consulted before the file for heartbeat and shutdown-timeout, and passed to proxy option
     * parsing; its property sources are dumped at trace level when it is an AbstractEnvironment.
     */
    private final PropertyResolver configOverrides;

    /**
     * Current preprocessor chain. reloadContent builds a new chain from it and stores that chain
     * before preprocessing the full config, so the field is replaced even when that reload later
     * fails.
     */
    private volatile CompositePreprocessor preprocessor;

    /**
     * The secrets preprocessor currently in the chain; kept so the next load can remove it before
     * adding one bound to whichever holder that load selects.
     */
    private SecretsPreprocessor secretsPreprocessor;

    private final ThirdPartySecretsProviderHolder thirdPartySecretsProviderHolder;
    private final SecretsProviderHolder zenrelorSecretsProviderHolder;

    /**
     * Last configuration applied; getInitialSectionConfig reads sections from it.
     */
    private volatile Configuration configuration;

    private final AgentSSLContext sslContext;

    private volatile HttpProxyConfig proxyOptions;
    private volatile HttpClientOptions httpOptions;

    /**
     * Set on the first file load and not reassigned after that, so extensions parsed on later
     * reloads use the same loader even if the server classpath changes.
     */
    private ClassLoader extensionClassLoader;

    private volatile ExtensionConfig extensionConfig;

    /**
     * Parsed from the first file load only; later file loads parse again just to compare.
     */
    private AgentConfig agentConfig;

    private final boolean autoReload;

    private final boolean cloudConfig;

    /**
     * Stays null until a cloud config carrying config_version is applied.
     */
    private volatile Integer configVersion = null;

    /**
     * Package-private shortcut with no secret providers and cloud config off.
     */
    ServerConfig(Resource configFile, PropertyResolver configOverrides, AgentSSLContext sslContext) {
        this(configFile, configOverrides, sslContext, ThirdPartySecretsProviderHolder.NONE,
             ZenrelorSecretsProvider.NONE, false);
    }

    /**
     * Assert throws IllegalArgumentException if configFile or configOverrides is null. The file is
     * loaded at once with errors propagated, so a broken or missing file fails construction.
     */
    public ServerConfig(Resource configFile, PropertyResolver configOverrides, AgentSSLContext sslContext,
            ThirdPartySecretsProviderHolder thirdPartySecretsProviderHolder,
            SecretsProviderHolder zenrelorSecretsProviderHolder, boolean cloudConfig) {
        Assert.notNull(configFile, "Provide the config file");
        Assert.notNull(configOverrides, "Provide the environment");
        this.configFile = configFile;
        this.configOverrides = configOverrides;

        // A null SSL context becomes AgentSSLContext.NONE, so the getClientKey call below needs no
        // null check.
        this.sslContext = sslContext != null ? sslContext : AgentSSLContext.NONE;
        this.thirdPartySecretsProviderHolder = thirdPartySecretsProviderHolder;
        this.zenrelorSecretsProviderHolder = zenrelorSecretsProviderHolder;
        this.cloudConfig = cloudConfig;

        CompositePreprocessor preprocessor = new CompositePreprocessor();
        preprocessor.add(new SystemEnvironmentPreprocessor());

        // Decryption joins the chain only when the SSL context supplies a client key; otherwise
        // the chain has no decryption step.
        if (this.sslContext.getClientKey() != null) {
            preprocessor.add(new DecryptionPreprocessor(this.sslContext.getClientKey()));
        } else {
            LOG.warn("No private key file, decryption feature is disabled");
        }
        // Must be set before reloadFromFile, which builds its per-load chain from this field.
        this.preprocessor = preprocessor;

        Configuration initialConfig = reloadFromFile(true);

        // Pattern matching limits the trace dump to AbstractEnvironment overrides and to sources
        // that can list their property names.
        if (LOG.isTraceEnabled() && configOverrides instanceof AbstractEnvironment env) {
            for (PropertySource<?> ps : env.getPropertySources()) {
                if (ps instanceof EnumerablePropertySource<?> eps) {
                    LOG.trace("Environment property source {} has properties: {}", ps.getName(),
                              Arrays.asList(eps.getPropertyNames()));
                }
            }
        }

        Configuration configSection = initialConfig.getSection("config");

        // Auto-reload is incompatible with cloud config
        boolean autoReload = configSection.getBooleanOrDefault("autoReload", !cloudConfig);
        // autoReload defaults to the opposite of cloudConfig. For example, cloudConfig false with
        // no [config.autoReload] gives true, while cloudConfig true with autoReload set to true is
        // logged and turned off.
        if (autoReload && cloudConfig) {
            LOG.warn("[config.autoReload] will be disabled since it is incompatible with [config.cloud]");
            autoReload = false;
        }
        this.autoReload = autoReload;

        if (cloudConfig) {
            LOG.info("Cloud config is enabled");

            // Every top-level section outside IMMUTABLE_SECTIONS counts as cloud-only. For
            // example, file sections server and foo give mutable [foo].
            List<String> mutable =
                    initialConfig.keySet().stream().filter(section -> !IMMUTABLE_SECTIONS.contains(section)).toList();

            if (!mutable.isEmpty()) {
                // Joining with "], [" plus a leading "[" and trailing "]" turns [a, b] into "[a],
                // [b]".
                String ignored = mutable.stream().collect(Collectors.joining("], [", "[", "]"));
                LOG.warn("Section(s) {} can only be set up in the cloud. Specifying them in config file " +
                                 "will have no effect.", ignored);

                // Only the stripped config is stored, so file values for cloud-only sections are
                // dropped.
                initialConfig = initialConfig.without(mutable);
            }
        }

        configuration = initialConfig;
    }

    /**
     * The existence check sits outside reloadContent's catch, so a missing file throws
     * AgentNonRecoverableException even when failOnErrors is false. This includes an auto-reload
     * after the file is deleted.
     */
    Configuration reloadFromFile(boolean failOnErrors) {
        if (!configFile.exists()) {
            throw new AgentNonRecoverableException("Missing agent configuration file: " + configFile.getFilename());
        }
        return reloadContent(configFile, failOnErrors, false);
    }

    /**
     * Parses the source and rebuilds the preprocessor chain with a fresh secrets preprocessor,
     * then preprocesses the whole config. For file loads it also refreshes the server, extension,
     * proxy and HTTP settings. With failOnErrors false, any exception is logged and null is
     * returned; with it true, the exception is rethrown as is.
     */
    private Configuration reloadContent(InputStreamSource source, boolean failOnErrors, boolean fromCloud) {
        try {
            Configuration rawConfig = Configuration.fromSource(source);

            // config_version is read from the raw content before preprocessing, and is only used
            // for cloud loads.
            Integer cloudConfigVersion = rawConfig.getInteger("config_version");
            if (fromCloud && cloudConfigVersion != null) {
                LOG.debug("Applying cloud config v.{}", cloudConfigVersion);
            }

            // The new chain is built from the current one. The old secrets preprocessor is taken
            // out, so the secrets section below is preprocessed without secret lookup.
            CompositePreprocessor preprocessor = new CompositePreprocessor(this.preprocessor);
            if (secretsPreprocessor != null) {
                preprocessor.remove(secretsPreprocessor);
                secretsPreprocessor = null;
            }

            Configuration secrets =
                    rawConfig.getSection("secrets").preprocessedWith(preprocessor);
            // A non-empty secrets section selects the third-party provider. Otherwise secret
            // references go to the Zenrelor provider holder.
            if (!secrets.isEmpty()) {
                // Configures the third-party holder from the section; an unknown provider name
                // throws ConfigParserException here.
                parseSecretsConfig(secrets, thirdPartySecretsProviderHolder);
                secretsPreprocessor = new SecretsPreprocessor(thirdPartySecretsProviderHolder);
            } else {
                secretsPreprocessor = new SecretsPreprocessor(zenrelorSecretsProviderHolder);
            }
            preprocessor.add(secretsPreprocessor);
            this.preprocessor = preprocessor;

            // Preprocesses the whole raw config, secrets section included, with the chain that now
            // holds the new secrets preprocessor.
            Configuration config = rawConfig.preprocessedWith(preprocessor);

            thirdPartySecretsProviderHolder.closeProviderIfNoRuntimeSecrets();

            // Cloud loads skip this block, so server, extension, proxy and HTTP settings come only
            // from the local file.
            if (!fromCloud) {
                Configuration server = config.getSection("server");
                Configuration extensions = config.getSection("extensions");

                AgentConfig ac = parseAgentConfig(server, configOverrides);
                // The first parsed AgentConfig is kept for the life of the object; a later unequal
                // one only logs a warning.
                if (agentConfig != null) {
                    if (!agentConfig.equals(ac)) {
                        LOG.warn("Changes to network configuration detected! Only effective after restart.");
                    }
                } else {
                    agentConfig = ac;
                }

                // Takes the loader from the kept agentConfig, not from ac, and falls back to this
                // class's loader when that is null.
                ClassLoader extensionClassLoader = agentConfig.getClassLoader();
                if (extensionClassLoader == null) {
                    extensionClassLoader = getClass().getClassLoader();
                }

                if (this.extensionClassLoader == null) {
                    this.extensionClassLoader = extensionClassLoader;
                }
                // Extensions are parsed again on every file load, against the loader fixed on the
                // first load.
                extensionConfig = parseExtensionConfig(extensions, this.extensionClassLoader);

                // A missing proxy setting is stored as null rather than as an empty Optional.
                proxyOptions = ConfigurationHelper.getProxyOptions(configOverrides, config).orElse(null);
                httpOptions = ConfigurationHelper.getHttpOptions(config);
            }

            // configVersion advances only when a cloud load gets this far without error and
            // carries config_version.
            if (fromCloud && cloudConfigVersion != null) {
                configVersion = cloudConfigVersion;
                LOG.info("Cloud config v.{} has been successfully applied", cloudConfigVersion);
            }

            return config;
        } catch (Exception e) {
            // The caller sees the original exception, but the preprocessor fields replaced above
            // stay replaced.
            if (failOnErrors) {
                throw e;
            }
            LOG.error("Configuration file error", e);
            return null;
        }
    }

    /**
     * Heartbeat and shutdown timeout take the override property first, then the server section,
     * then defaults of 15 and 30 seconds. For example, an override heartbeat of 1 throws
     * ConfigParserException, while 2 gives a two-second Duration.
     */
    private static AgentConfig parseAgentConfig(Configuration config, PropertyResolver configOverrides) {
        int heartbeat = configOverrides.getProperty("heartbeat", Integer.class,
                                                    config.getIntegerOrDefault("heartbeat", 15));
        if (heartbeat < 2) {
            throw new ConfigParserException("Heartbeat interval cannot be less than 2 seconds", config.getContext());
        }

        // dnsTTL defaults to -1 when unset, and the idle timeout defaults to 60 seconds.
        int dnsTtl = config.getIntegerOrDefault("dnsTTL", -1);
        int shutdownTimeoutSeconds = configOverrides.getProperty("shutdown-timeout", Integer.class,
                                                                 config.getIntegerOrDefault(
                                                                         "shutdownTimeoutSeconds", 30));
        int idleTimeoutSeconds = config.getIntegerOrDefault("idleTimeoutSeconds", 60);
        String stagingDir = config.getString("staging", "stagingDir");

        AgentConfig agentConfig = new AgentConfig();
        agentConfig.setHeartbeat(Duration.ofSeconds(heartbeat));
        agentConfig.setStagingDir(stagingDir);
        agentConfig.setDnsCacheTtl(dnsTtl);
        agentConfig.setShutdownTimeout(Duration.ofSeconds(shutdownTimeoutSeconds));
        agentConfig.setIdleTimeout(Duration.ofSeconds(idleTimeoutSeconds));

        // Compression defaults to on and buffering to off.
        agentConfig.setEnableCompression(config.getBooleanOrDefault("compression", true));
        agentConfig.setEnableBuffering(config.getBooleanOrDefault("buffering", false));

        List<String> classpath = new ArrayList<>();
        // lib_ext is always the first classpath entry. If ZENRELOR_AGENT_HOME is unset or empty it
        // is relative to the working directory; otherwise, for example, /opt/agent gives
        // /opt/agent/lib_ext.
        String home = System.getenv("ZENRELOR_AGENT_HOME");
        if (home == null || home.length() == 0) {
            classpath.add("lib_ext");
        } else {
            classpath.add(Paths.get(home).resolve("lib_ext").toString());
        }
        // Extra entries are appended after lib_ext in list order; a null list adds nothing.
        List<String> additionalClasspath = config.getStringList("classpath", "extensions_classpath");
        if (additionalClasspath != null) {
            classpath.addAll(additionalClasspath);
        }

        agentConfig.setClasspath(classpath);
        return agentConfig;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * When auto-reload is off this only logs. Otherwise it reloads with errors logged: a bad file
     * yields null, no event is published, and the previous configuration stays. A missing file
     * still throws from reloadFromFile.
     */
    @EventListener
    public synchronized void handleConfigFileChange(ConfigChangeEvent event) {
        if (!autoReload) {
            LOG.debug("Configuration file changes detected, but auto-reload is disabled.");
            return;
        }

        LOG.info("Configuration file changes detected, reloading.");
        Configuration newConfig = reloadFromFile(false);

        // Checked after the reload, so an unset publisher throws only after the preprocessor and
        // parsed settings have already changed.
        Assert.notNull(applicationEventPublisher, "applicationEventPublisher not injected.");
        if (newConfig != null) {
            // Listeners receive the new config before the configuration field is swapped.
            applicationEventPublisher.publishEvent(new ConfigReloadedEvent(newConfig));
            configuration = newConfig;
        }
    }

    /**
     * Throws IllegalStateException when cloud config is off; parse and preprocessing errors reach
     * the caller. Returns a warning text when the content holds any IMMUTABLE_SECTIONS entry, else
     * null.
     */
    public synchronized String reloadFromCloud(Resource source) {
        if (!cloudConfig) {
            throw new IllegalStateException("Cloud Config is disabled for this OPA instance");
        }

        // fromCloud is true, so agent, extension, proxy and HTTP settings keep their file values
        // and only the configuration field changes.
        Configuration newConfig = reloadContent(source, true, true);

        Assert.notNull(applicationEventPublisher, "applicationEventPublisher not injected.");
        applicationEventPublisher.publishEvent(new ConfigReloadedEvent(newConfig));
        configuration = newConfig;

        if (newConfig == null) {
            return null;
        }

        // Warn about presence of restricted sections
        List<String> restrictedSections = IMMUTABLE_SECTIONS.stream().filter(newConfig::hasSection).toList();
        // The listed order follows Set.of iteration, which is unspecified. For example, logging
        // and server sections yield "[logging], [server]" in some order.
        if (!restrictedSections.isEmpty()) {
            String warning = "These sections should not appear in the cloud configuration (only local): " +
                    restrictedSections.stream().collect(Collectors.joining("], [", "[", "]"));
            LOG.warn(warning);
            return warning;
        }

        return null;
    }

    /**
     * Each subsection of extensions is one endpoint named by its key. Its controller class, under
     * controller or controllerClass, is loaded and initialized through the given loader. A failure
     * skips only that endpoint: a missing class logs a one-line error, other exceptions log a
     * stack trace plus a warning. The logged count covers loaded endpoints only.
     */
    private static ExtensionConfig parseExtensionConfig(Configuration extConfig, ClassLoader classLoader) {
        ExtensionConfig ec = new ExtensionConfig();
        extConfig.forEachSection((endpointName, endpointConfig) -> {
            try {
                String controllerClassName = endpointConfig.getStringRequired(
                        Configuration.Keys.oneOf("controller", "controllerClass"),
                        "No [controllerClass] provided for the endpoint");
                Class<?> controllerClass = Class.forName(controllerClassName, true, classLoader);

                DefaultExtensionEndpoint endpoint =
                        new DefaultExtensionEndpoint(endpointName, endpointConfig, controllerClass);

                ec.addEndpoint(endpoint);
            } catch (ClassNotFoundException e) {
                LOG.error("Endpoint [{}] failed to load: {}", endpointName, e.toString());
            } catch (Exception e) {
                LOG.error("Endpoint [{}] failed", endpointName, e);
                LOG.warn("Endpoint [{}] skipped: {}", endpointName, e.toString());
            }
        });
        LOG.info("{} extension endpoint(s) loaded.", ec.getEndpoints().size());
        return ec;
    }

    /**
     * Provider matching ignores case, so AWS, aws and Aws all pick the AWS provider; any other
     * value throws ConfigParserException with the section context.
     */
    private static void parseSecretsConfig(Configuration secrets, ThirdPartySecretsProviderHolder secretsProviderHolder) {
        String provider = secrets.getStringRequired("provider", "[provider] is not specified");
        if ("aws".equalsIgnoreCase(provider)) {
            parseAwsSecretsProviderConfig(secrets, secretsProviderHolder);
        } else if ("google".equalsIgnoreCase(provider)) {
            parseGoogleSecretsProviderConfig(secrets, secretsProviderHolder);
        } else if ("azure".equalsIgnoreCase(provider)) {
            parseAzureSecretsProviderConfig(secrets, secretsProviderHolder);
        } else {
            throw new ConfigParserException(String.format("Unknown provider '%s'", provider), secrets.getContext());
        }
    }

    /**
     * accessKeyId and secretAccessKey must both be set or both be absent. For example, with only
     * accessKeyId set, (false) != (true) holds and the method throws. region is not checked. The
     * provider is not built here: the holder gets a key array of the class plus settings and a
     * factory lambda.
     */
    private static void parseAwsSecretsProviderConfig(Configuration secrets,
            ThirdPartySecretsProviderHolder secretsProviderHolder) {
        String region = secrets.getString("region");
        String accessKeyId = secrets.getString("accessKeyId");
        String secretAccessKey = secrets.getString("secretAccessKey");

        if ((accessKeyId == null) != (secretAccessKey == null)) {
            throw new ConfigParserException(
                    "[accessKeyId] and [secretAccessKey] must either be both set or both absent",
                    secrets.getContext());
        }

        secretsProviderHolder.configure(
                new Object[]{AwsSecretsProvider.class, region, accessKeyId, secretAccessKey},
                () -> new AwsSecretsProvider(region, accessKeyId, secretAccessKey),
                secrets.getContext());
    }

    /**
     * Same pairing rule for clientId and clientSecret, and tenant is also required once clientId
     * is set; vault is not checked.
     */
    private static void parseAzureSecretsProviderConfig(Configuration secrets,
            ThirdPartySecretsProviderHolder secretsProviderHolder) {
        String vault = secrets.getString("vault");
        String tenant = secrets.getString("tenant");
        String clientId = secrets.getString("clientId");
        String clientSecret = secrets.getString("clientSecret");

        if ((clientId == null) != (clientSecret == null)) {
            throw new ConfigParserException(
                    "[clientId] and [clientSecret] must either be both set or both absent",
                    secrets.getContext());
        }
        if (clientId != null && tenant == null) {
            throw new ConfigParserException(
                    "[tenant] must be provided when [clientId] is set",
                    secrets.getContext());
        }

        secretsProviderHolder.configure(
                new Object[]{AzureSecretsProvider.class, vault, tenant, clientId, clientSecret},
                () -> new AzureSecretsProvider(vault, tenant, clientId, clientSecret),
                secrets.getContext());
    }

    /**
     * key may be absent or a string, which goes to the string constructor, or a map, which goes to
     * the map constructor. Any other type, for example an Integer, throws with "Integer" in the
     * message. The cast assumes the map keys are strings.
     */
    @SuppressWarnings("unchecked")
    private static void parseGoogleSecretsProviderConfig(Configuration secrets,
            ThirdPartySecretsProviderHolder secretsProviderHolder) {
        Object key = secrets.get("key");

        Supplier<SecretsProvider> factory;
        if (key == null || key instanceof String) {
            factory = () -> new GoogleSecretsProvider((String) key);
        } else if (key instanceof Map<?, ?> m) {
            factory = () -> new GoogleSecretsProvider((Map<String, ?>) m);
        } else {
            throw new ConfigParserException(String.format("[key] must be a string or a map, " +
                    "but got %s", key.getClass().getSimpleName()), secrets.getContext());
        }

        secretsProviderHolder.configure(
                new Object[]{GoogleSecretsProvider.class, key},
                factory,
                secrets.getContext());
    }

    /**
     * Each supplier reads its volatile field on every get, so callers see values stored by later
     * file reloads; agentConfig is not reassigned after the first load.
     */
    public Supplier<HttpProxyConfig> proxyOptions() {
        return () -> proxyOptions;
    }

    public Supplier<HttpClientOptions> httpOptions() {
        return () -> httpOptions;
    }

    public Supplier<AgentConfig> agentConfig() {
        return () -> agentConfig;
    }

    public Supplier<ExtensionConfig> extensionConfig() {
        return () -> extensionConfig;
    }

    public Integer getConfigVersion() {
        return configVersion;
    }

    public boolean isCloudConfigEnabled() {
        return cloudConfig;
    }

    /**
     * Under cloud config every section starts empty, so profile factories begin with nothing until
     * cloud content arrives.
     */
    public Configuration getInitialSectionConfig(String sectionName) {
        return cloudConfig ? Configuration.empty() : configuration.getSection(sectionName);
    }

    public ClassLoader getExtensionClassLoader() {
        return extensionClassLoader;
    }
}
