/*
 * Starts and stops the agent process from command-line arguments and exposes the option names it
 * accepts. start() parses options with joptsimple, sets up Logback output, fills Config, builds a
 * Spring annotation context with the loaded AgentSSLContext as a bean, and starts it. A JVM
 * shutdown hook calls shutdown(), which closes that context under a watchdog and then stops
 * Logback. The static state, context and loggers are shared between the starting thread and the
 * shutdown hook; the state field keeps each of start and shutdown from running its body more than
 * once.
 */
package com.zenrelor.agent;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import com.zenrelor.agent.config.ServerConfig;
import com.zenrelor.agent.net.AgentNonRecoverableException;
import com.zenrelor.agent.net.AgentSSLContext;
import com.zenrelor.util.PidFile;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.binder.logging.LogbackMetrics;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.Slf4JLoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;

import net.logstash.logback.composite.LogstashVersionJsonProvider;
import net.logstash.logback.encoder.LogstashEncoder;

import org.apache.commons.io.FileUtils;
import org.fest.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.FatalBeanException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.JOptCommandLinePropertySource;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.StandardEnvironment;

public class Launcher {

  /**
   * Deprecated options are still accepted by getParser; startInternal only warns about them
   * through DEPRECATED_OPTIONS.
   */
  @Deprecated(forRemoval = true)
  public static final String OPTION_PORT = "port";

  @Deprecated(forRemoval = true)
  public static final String OPTION_BIND = "bind";

  @Deprecated(forRemoval = true)
  public static final String OPTION_PUBLIC = "public";

  @Deprecated(forRemoval = true)
  public static final String OPTION_API_DOMAIN = "api-domain";

  @Deprecated(forRemoval = true)
  public static final String OPTION_LOG_URL = "log-url";

  public static final String OPTION_CONF = "conf";
  public static final String OPTION_CONF_DESC = "Use specified YML configuration file";

  public static final String OPTION_CONF_CLOUD_OFF = "conf-cloud-off";

  public static final String OPTION_KEY = "key";
  public static final String OPTION_KEY_DESC = "Agent private key file";

  public static final String OPTION_PEM = "pem";
  public static final String OPTION_PEM_DESC = "Agent client certificate file";

  public static final String OPTION_KEY_ID = "key-id";
  public static final String OPTION_KEY_ID_DESC = "Agent private key and client certificate id file";

  public static final String OPTION_KEYSTORE_PKCS12 = "keystore-pkcs12";

  public static final String OPTION_KEYSTORE_PKCS12_DESCRIPTION = "Use .pkcs12 keystore file for the private key and client certificate";

  public static final String OPTION_KEYSTORE_JKS = "keystore-jks";

  public static final String OPTION_KEYSTORE_JKS_DESCRIPTION = "Use .jks keystore file for the private key and client certificate";

  public static final String OPTION_KEYSTORE_WINDOWS_MY = "keystore-windows-my";

  public static final String OPTION_KEYSTORE_WINDOWS_MY_DESCRIPTION = "Use CurrentUser keystore for the private key and client certificate";

  public static final String OPTION_KEYSTORE_PASSWORD = "keystore-password";

  public static final String OPTION_KEYSTORE_PASSWORD_DESCRIPTION = "The password for a keystore file.";

  public static final String OPTION_ZENRELOR_PROPERTIES = "zenrelor-properties";

  public static final String OPTION_GATEWAY = "gateway";
  public static final String OPTION_GATEWAY_DESC = "Override default gateway address host[:port]";

  public static final String OPTION_PROXY_HOST = "proxy-host";
  public static final String OPTION_PROXY_HOST_DESC = "Proxy host";

  public static final String OPTION_PROXY_PORT = "proxy-port";
  public static final String OPTION_PROXY_PORT_DESC = "Proxy port";

  public static final String OPTION_PROXY_USERNAME = "proxy-username";
  public static final String OPTION_PROXY_USERNAME_DESC = "Proxy username";

  public static final String OPTION_PROXY_PASSWORD = "proxy-password";
  public static final String OPTION_PROXY_PASSWORD_DESC = "Proxy password";

  public static final String OPTION_MAX_OUTBOUND_CONN = "max-outbound-conn";
  public static final String OPTION_MAX_OUTBOUND_CONN_DESC =
      "Maximal number of outbound REST connections per gateway";
  /**
   * Parser default for --max-outbound-conn, used when the option is absent.
   */
  public static final String OPTION_MAX_OUTBOUND_CONN_DEFAULT = "3";

  public static final String OPTION_DEBUG = "debug";
  public static final String OPTION_DEBUG_DESC = "Enable debug logging";

  public static final String OPTION_CERT = "cert";
  public static final String OPTION_CERT_DESC = "Gateway certificates .pem file";

  public static final String OPTION_INSTANCE = "instance";

  public static final String OPTION_LOGS = "logs";
  public static final String OPTION_LOG_SUFFIX = "log-suffix";
  public static final String OPTION_LOG_STDOUT = "log-stdout";
  public static final String OPTION_LOG_STDOUT_DESC =
      "Allow log output to console in case if file logs are also enabled";
  public static final String OPTION_LOG_ROTATION_OFF = "log-rotation-off";
  public static final String OPTION_LOG_CLOUD_OFF = "log-cloud-off";

  public static final String OPTION_METRICS_INTERVAL = "metrics-interval";

  public static final String OPTION_SHUTDOWN_TIMEOUT = "shutdown-timeout";

  public static final String OPTION_MANAGEMENT_LISTEN = "mgmt-listen";
  public static final String OPTION_CONNECTOR_LISTEN = "connector-listen";

  public static final String OPTION_PID_FILE = "pid-file";

  public static final String OPTION_MONITORING = "monitoring";

  public static final String OPTION_OTEL_TRACING = "otel-tracing";

  public static final String OPTION_HELP = "help";
  public static final String OPTION_HELP_DESC = "Print usage information and exit";

  public static final String OPTION_LOG_JSON = "log-json";
  public static final String OPTION_LOG_JSON_DESC = "Write JSON-formatted output to stdout";

  /**
   * Each name here that appears in the parsed options produces one deprecation warning during
   * startup.
   */
  private static final Set<String> DEPRECATED_OPTIONS =
      Set.of(OPTION_PORT, OPTION_BIND, OPTION_PUBLIC, OPTION_API_DOMAIN, OPTION_LOG_URL);

  /**
   * Both loggers stay null until initLog runs, so code that may run earlier, such as exit(), must
   * check for null.
   */
  private static Logger LOG;
  private static Logger ERROR_LOG;

  /**
   * Written by the starting thread and read and cleared by the shutdown hook thread, hence
   * volatile; null before startInternal builds it and after a successful close.
   */
  private static volatile AnnotationConfigApplicationContext context;

  /**
   * Moves INITIAL to STARTING to RUNNING in start(), and from any non-STOPPED value to STOPPING
   * and then STOPPED in shutdown().
   */
  private static final AtomicReference<LauncherState> state =
      new AtomicReference<>(LauncherState.INITIAL);

  /**
   * Returns true on success, when --help was printed, or when another call already started or is
   * starting the agent; a concurrent second caller does not wait for the first to finish.
   */
  static boolean start(String[] args) {
    // compareAndExchange returns the value it found, so only the caller that saw INITIAL runs
    // startInternal.
    var prev = state.compareAndExchange(LauncherState.INITIAL, LauncherState.STARTING);
    switch (prev) {
      case INITIAL -> {
        var result = startInternal(args);
        if (result) {
          // This fails if shutdown() moved the state to STOPPING while the context was starting,
          // and start then reports failure.
          if (!state.compareAndSet(LauncherState.STARTING, LauncherState.RUNNING)) {
            LOG.error("Unable to continue, because application state is {} now", state.get());
            return false;
          }
          // Readiness is reported only after the state reached RUNNING.
          if (Systemd.notifyAvailable()) {
            Systemd.notifyReady();
          }
        }
        return result;
      }
      case STARTING, RUNNING -> {
        return true;
      }
      // Once shutdown has begun, the launcher cannot be restarted.
      case STOPPING, STOPPED -> {
        LOG.error("Unable to start the service which is going to stop or stopped already");
        return false;
      }
      default -> throw new IllegalStateException("Invalid launcher state: " + state);
    }
  }

  /**
   * ERROR_LOG uses a named logger, not the class name, so it can be routed separately by the
   * Logback configuration.
   */
  static void initLog() {
    LOG = LoggerFactory.getLogger(Launcher.class);
    ERROR_LOG = LoggerFactory.getLogger("LE");

    // Routes Netty's internal logging through SLF4J and so through the Logback setup below.
    InternalLoggerFactory.setDefaultFactory(Slf4JLoggerFactory.INSTANCE);
  }

  /**
   * Returns false on any failure after logging its cause; every exception is caught here, so
   * callers never see one.
   */
  private static boolean startInternal(String[] args) {
    try {
      initLog();

      OptionParser parser = getParser();

      // read options
      OptionSet options = parser.parse(args);
      // Help output skips all setup and still counts as a successful start.
      if (options.has(OPTION_HELP)) {
        parser.printHelpOn(System.out);
        return true;
      }
      // Appenders and encoders are replaced before the environment lines below are logged, so
      // those lines already go to the file and format chosen by the options.
      initLogExt(options);

      LOG.info("[JRE] {} version {}",
          System.getProperty("java.vm.vendor"),
          System.getProperty("java.vm.version"));

      LOG.info("[OS] {} {} {}",
          System.getProperty("os.name"),
          System.getProperty("os.arch"),
          System.getProperty("os.version"));

      LOG.info("[RUNTIME] PID {}, available {} CPUs, Xmx {}",
          ProcessHandle.current().pid(),
          Runtime.getRuntime().availableProcessors(),
          FileUtils.byteCountToDisplaySize(Runtime.getRuntime().maxMemory()));

      LOG.info("[NATIVE] Library path: {}, root library path: {}",
          System.getProperty("java.library.path"),
          System.getProperty("sun.boot.library.path"));

      // Config is filled in this order: defaults, then the --zenrelor-properties file, then the
      // client certificates below.
      Config.init();
      // Applied only when --zenrelor-properties was given.
      Optional.ofNullable(options.valueOf(OPTION_ZENRELOR_PROPERTIES)).map(Object::toString)
              .map(value -> Paths.get(value))
              .ifPresent(Config::overrideFromFile);

      context = new AnnotationConfigApplicationContext();
      var sources = context.getEnvironment().getPropertySources();

      // 1. Drops the system environment source and inserts command line arguments as the first
      // property source, so they override the default properties of other sources.
      sources.remove(StandardEnvironment.SYSTEM_ENVIRONMENT_PROPERTY_SOURCE_NAME);
      // Registered first, so command-line values take precedence over every other source.
      sources.addFirst(new JOptCommandLinePropertySource(options));
      // Spring's addLast drops an existing source with the same name first, so system properties
      // end up with the lowest precedence.
      sources.addLast(new PropertiesPropertySource("systemProperties", System.getProperties()));

      // 2. Loads the agent SSL context; it is registered as a bean later
      var agentSSLContext = AgentSSLContext.load(context.getEnvironment());

      // The chain comes from whichever key option AgentSSLContext.load picked up from the
      // environment.
      var chain = agentSSLContext.getClientCertificates();
      // An empty chain skips both the certificate overrides and the warning, and so does a missing
      // one (connector mode without a certificate file).
      if (chain != null && chain.length > 0) {
        boolean applied = false;
        // walk the chain from its last certificate to the first
        for (int i = chain.length - 1; i >= 0; i--) {
          // The call comes before the ||, so every certificate is passed to Config even after one
          // has returned true; for a chain of three it runs for indexes 2, 1, 0 and applied is
          // true if any call returned true.
          applied = Config.overrideFromCertificate(chain[i]) || applied;
        }
        if (!applied) {
          LOG.warn("*** Agent certificate contains no gateway info! Please update the certificate to the newer version! ***");
        }
      }

      // Logged after every override, so it shows the final values.
      Config.log();

      // An empty --pid-file path throws here and fails startup; other PID file errors only log a
      // warning.
      initPidFile(options);

      // print warnings for deprecated options
      DEPRECATED_OPTIONS.stream()
              .filter(options::has)
              .forEach(
                  deprecatedOption -> LOG.warn(
                      "Option '--{}' is deprecated and will be removed in the future releases.\nPlease refer https://docs.vendor.example/on-prem/agents/versions.html to get more details",
                      deprecatedOption));

      // Registered before refresh, so a JVM exit during context startup still runs shutdown().
      Runtime.getRuntime().addShutdownHook(new Thread(Launcher::shutdown, "shutdown-thread"));

      // The supplier hands back the already-loaded instance, so beans receive the same object
      // whose certificates filled Config.
      context.registerBean("agentSSLContext", AgentSSLContext.class, () -> agentSSLContext);
      context.register(Application.class);
      context.refresh();
      context.start();
      return true;
    } catch (FatalBeanException e) {
      // look for a non-recoverable cause to report to the user
      Throwable exc = e;
      // Stops at the first AgentNonRecoverableException in the cause chain, or at the innermost
      // cause if there is none.
      while (exc.getCause() != null && !(exc instanceof AgentNonRecoverableException)) {
        exc = exc.getCause();
      }
      // For this case the user sees only the message on the main log, while the stack trace goes
      // to the separate error logger.
      if (exc instanceof AgentNonRecoverableException) {
        LOG.error(exc.getMessage());
        ERROR_LOG.error("Zenrelor Agent startup failed", exc);
      } else {
        LOG.error("Zenrelor Agent startup failed", e);
      }
    } catch (OptionException e) {
      // Covers unknown options, missing required arguments and a non-integer --port.
      LOG.error("Failed to parse command line", e);
    } catch (Exception e) {
      LOG.error("Zenrelor Agent startup failed", e);
    }
    // Reached only through one of the catch blocks above.
    return false;
  }

  /**
   * Needs a Logback configuration whose root logger has an OutputStreamAppender named STDOUT,
   * because its encoder is reused for the file log. An IOException, such as a --logs folder that
   * does not exist, fails startup.
   */
  private static void initLogExt(OptionSet options) throws IOException {
    var context = (LoggerContext) LoggerFactory.getILoggerFactory();

    var root = context.getLogger(Logger.ROOT_LOGGER_NAME);
    var tracer = context.getLogger("com.zenrelor.local");
    // The cast assumes the STDOUT appender is an OutputStreamAppender; any other type fails with
    // ClassCastException.
    @SuppressWarnings("unchecked")
    var stdout = (OutputStreamAppender<ILoggingEvent>) root.getAppender("STDOUT");

    var jsonLogFormat = options.has(OPTION_LOG_JSON);
    if (jsonLogFormat) {
      var encoder = new LogstashEncoder();
      // drop the logstash version provider
      encoder.getProviders().getProviders().stream()
              .filter(provider -> provider instanceof LogstashVersionJsonProvider)
              .findFirst()
              .ifPresent(provider -> encoder.getProviders().removeProvider(provider));
      // exclude diagnostic token, diagnostic keys and shared account MDC entries from the output
      encoder.addExcludeMdcKeyName("diagnostic_token");
      encoder.addExcludeMdcKeyName("diagnostic_keys");
      encoder.addExcludeMdcKeyName("shared_account_id");
      // The encoder must have a context and be started before the appender uses it.
      encoder.setContext(context);
      encoder.start();
      stdout.setEncoder(encoder);
    }

    if (options.has(OPTION_LOGS)) {
      // toRealPath resolves the folder and throws if it does not exist, which matches the option's
      // help text.
      var folder = Paths.get((String) options.valueOf(OPTION_LOGS)).toRealPath().toString();
      var suffix = (String) options.valueOf(OPTION_LOG_SUFFIX);
      // For example, --log-suffix a yields agent-a.log, and no suffix yields agent.log.
      if (suffix == null) {
        suffix = "";
      } else {
        suffix = "-" + suffix;
      }

      // Rotation is the default; --log-rotation-off selects a plain FileAppender that writes one
      // growing file.
      @SuppressWarnings("unchecked")
      FileAppender<ILoggingEvent> appender =
          options.has(OPTION_LOG_ROTATION_OFF) ? new FileAppender<>() : new RollingFileAppender<>();
      appender.setName("FILE");
      appender.setFile(folder + File.separator + "agent" + suffix + ".log");
      appender.setAppend(true);
      appender.setImmediateFlush(true);

      // Only the rolling appender needs a policy.
      if (appender instanceof RollingFileAppender<ILoggingEvent>) {
        @SuppressWarnings("unchecked")
        var rolling = (RollingFileAppender<ILoggingEvent>) appender;

        // Rolls daily and whenever a file reaches 20MB, with %i numbering the files within a day;
        // it keeps 60 periods and removes old archives once their total reaches 20GB.
        var rollingPolicy = new SizeAndTimeBasedRollingPolicy<>();
        rollingPolicy.setContext(context);
        rollingPolicy.setFileNamePattern(
            folder + File.separator + "agent" + suffix + "-%d{yyyy-MM-dd}.%i.log");
        rollingPolicy.setMaxFileSize(FileSize.valueOf("20MB"));
        rollingPolicy.setMaxHistory(60);
        rollingPolicy.setTotalSizeCap(FileSize.valueOf("20GB"));
        // The policy needs its parent appender so it can find the active file name.
        rollingPolicy.setParent(rolling);
        rollingPolicy.start();

        rolling.setRollingPolicy(rollingPolicy);
      }

      // Sharing the STDOUT encoder means --log-json also applies JSON to the file log.
      appender.setEncoder(stdout.getEncoder());
      appender.setContext(context);
      appender.start();

      root.addAppender(appender);

      // The tracer logger receives the file appender directly in addition to the root logger.
      tracer.addAppender(appender);
      // With file logging on, console output is removed from both loggers unless --log-stdout is
      // given; without --logs the console stays.
      if (!options.has(OPTION_LOG_STDOUT)) {
        tracer.detachAppender("STDOUT");
        root.detachAppender("STDOUT");
      }
    }
    // Only raises the root level; loggers with their own level configured keep it.
    if (options.has(OPTION_DEBUG)) {
      root.setLevel(Level.DEBUG);
    }
    // Publishes Logback event counts to Micrometer's global registry.
    new LogbackMetrics().bindTo(Metrics.globalRegistry);
  }

  /**
   * Without --pid-file nothing happens.
   */
  private static void initPidFile(OptionSet options) throws FileNotFoundException {
    if (options.has(OPTION_PID_FILE)) {
      var pidPath = options.valueOf(OPTION_PID_FILE).toString();
      if (Strings.isNullOrEmpty(pidPath)) {
        throw new FileNotFoundException("Unable to capture PID file: path is empty");
      }
      try {
        // The shutdown hook releases the PID file when the JVM exits.
        var pidFile = PidFile.acquire(pidPath);
        Runtime.getRuntime().addShutdownHook(new Thread(pidFile::close, "shutdown-pid"));
      } catch (IOException e) {
        // A failure to take the PID file is logged but does not stop startup.
        LOG.warn("Unable to capture PID file: " + e.getMessage(), e);
      }
    }
  }

  /**
   * Also called on its own; each call builds a new parser with the same option set.
   */
  static OptionParser getParser() {
    OptionParser parser = new OptionParser();
    parser.accepts(OPTION_CONF, OPTION_CONF_DESC).withRequiredArg();
    parser.accepts(OPTION_CONF_CLOUD_OFF, "Disable retrieving profile configuration from the cloud");
    parser.accepts(OPTION_KEY, OPTION_KEY_DESC).withRequiredArg();
    parser.accepts(OPTION_KEY_ID, OPTION_KEY_ID_DESC).withRequiredArg();
    parser.accepts(OPTION_KEYSTORE_JKS, OPTION_KEYSTORE_JKS_DESCRIPTION).withRequiredArg();
    parser.accepts(OPTION_KEYSTORE_PKCS12, OPTION_KEYSTORE_PKCS12_DESCRIPTION).withRequiredArg();
    parser.accepts(OPTION_KEYSTORE_WINDOWS_MY, OPTION_KEYSTORE_WINDOWS_MY_DESCRIPTION);
    parser.accepts(OPTION_KEYSTORE_PASSWORD, OPTION_KEYSTORE_PASSWORD_DESCRIPTION).withRequiredArg();
    parser.accepts(OPTION_PEM, OPTION_PEM_DESC).withRequiredArg();
    parser.accepts(OPTION_ZENRELOR_PROPERTIES, "Agent connection configuration file").withRequiredArg();
    // ofType makes joptsimple reject a non-integer value with an OptionException.
    parser.accepts(OPTION_PORT, "Listening port (HTTP) for database connector").withRequiredArg()
        .ofType(Integer.class);
    parser.accepts(OPTION_BIND, "Binding address for internal HTTP server").withRequiredArg();
    parser.accepts(OPTION_GATEWAY, OPTION_GATEWAY_DESC).withRequiredArg();
    parser.accepts(OPTION_PROXY_HOST, OPTION_PROXY_HOST_DESC).withRequiredArg();
    parser.accepts(OPTION_PROXY_PORT, OPTION_PROXY_PORT_DESC).withRequiredArg();
    parser.accepts(OPTION_PROXY_USERNAME, OPTION_PROXY_USERNAME_DESC).withRequiredArg();
    parser.accepts(OPTION_PROXY_PASSWORD, OPTION_PROXY_PASSWORD_DESC).withRequiredArg();
    parser.accepts(OPTION_DEBUG, OPTION_DEBUG_DESC);
    parser.accepts(OPTION_CERT, OPTION_CERT_DESC).withRequiredArg();
    parser.accepts(OPTION_INSTANCE, "Agent instance id (only used by HA configurations)").withRequiredArg();
    parser.accepts(OPTION_PUBLIC, "Allow public access to internal API");
    parser.accepts(
            OPTION_LOGS, "Enable log output into specified folder. The folder has to exist.")
        .withRequiredArg();
    parser.accepts(
        OPTION_LOG_STDOUT, OPTION_LOG_STDOUT_DESC);
    parser.accepts(OPTION_LOG_SUFFIX,
            "Instance-specific suffix for log files when multiple agents are running on the same box")
        .withRequiredArg();
    parser.accepts(
        OPTION_LOG_ROTATION_OFF, "When used with --logs, disables logfile rotation. Otherwise has no effect");
    parser.accepts(OPTION_LOG_CLOUD_OFF, "Disable logs streaming to the cloud");
    parser.accepts(OPTION_LOG_URL, "Specifies URL for cloud logging").withRequiredArg();
    parser.accepts(OPTION_METRICS_INTERVAL, "Specifies metrics exporting interval in seconds")
        .withRequiredArg();
    parser.accepts(OPTION_API_DOMAIN, "Zenrelor backend domain name").withRequiredArg();
    parser.accepts(OPTION_PID_FILE, "Service PID file to capture on start").withRequiredArg();
    parser
        .accepts(
            OPTION_MANAGEMENT_LISTEN,
            "Management listening URI, e.g. 127.0.0.1:8080 or http://0.0.0.0/management/")
        .withRequiredArg();
    parser
        .accepts(
            OPTION_CONNECTOR_LISTEN,
            "Connector listening URI, e.g. 127.0.0.1:4567 or http://0.0.0.0/connector/")
        .withRequiredArg();
    parser
        .accepts(
            OPTION_SHUTDOWN_TIMEOUT,
            "Graceful shutdown timeout in seconds to wait for all requests to complete")
        .withRequiredArg();
    // Given alone, --monitoring means "true"; it also takes an explicit value.
    parser.accepts(OPTION_MONITORING, "Enable monitoring of activity").withOptionalArg()
        .defaultsTo("true");
    parser.accepts(OPTION_OTEL_TRACING, "Enable OpenTelemetry tracing").withOptionalArg()
        .defaultsTo("true");
    parser
        .accepts(
            OPTION_MAX_OUTBOUND_CONN,
            OPTION_MAX_OUTBOUND_CONN_DESC)
        .withRequiredArg()
        .defaultsTo(OPTION_MAX_OUTBOUND_CONN_DEFAULT);
    parser.accepts(OPTION_LOG_JSON, OPTION_LOG_JSON_DESC);
    // forHelp marks --help as a joptsimple help option.
    parser.accepts(OPTION_HELP, OPTION_HELP_DESC).forHelp();
    return parser;
  }

  /**
   * Returns true when shutdown finished or another call already began it; a second caller does not
   * wait for the first to complete.
   */
  static boolean shutdown() {
    // Every state except STOPPED becomes STOPPING, and the previous value decides what this caller
    // does.
    var prev =
        state.getAndUpdate(
            s -> {
              if (s == LauncherState.STOPPED) {
                return LauncherState.STOPPED;
              }
              return LauncherState.STOPPING;
            });
    switch (prev) {
      // Runs even if startup never finished; shutdownInternal copes with a missing or inactive
      // context.
      case INITIAL, STARTING, RUNNING -> {
        boolean result = shutdownInternal();
        if (result) {
          // Marks the launcher STOPPED only after shutdownInternal returns.
          state.set(LauncherState.STOPPED);
        }
        return result;
      }
      case STOPPING, STOPPED -> {
        return true;
      }
      default -> throw new IllegalStateException("Invalid launcher state: " + state);
    }
  }

  /**
   * Every path returns true; errors are only logged. The context is closed before Logback is
   * stopped so messages from closing beans are still written.
   */
  private static boolean shutdownInternal() {
    LOG.info("Zenrelor Agent shutdown triggered");

    // Null when startup failed before creating the context or after a previous close.
    if (context == null) {
      LOG.warn("Zenrelor Agent shutdown skipped: application context is empty");
      return true;
    }

    ServerConfig config;

    // The shutdown timeout comes from ServerConfig, so without that bean there is nothing to stop
    // in order.
    try {
      config = context.getBean(ServerConfig.class);
    } catch (BeansException e) {
      LOG.warn("Zenrelor Agent shutdown failed: nothing to stop");
      return true;
    } catch (IllegalStateException e) {
      // Spring throws this for a context that was never refreshed or is already closed.
      LOG.warn("Zenrelor Agent shutdown failed: " + e.getMessage());
      return true;
    } catch (Exception e) {
      LOG.warn("Zenrelor Agent shutdown failed, something went wrong", e);
      return true;
    }

    var timeout = config.agentConfig().get().getShutdownTimeout();

    // The watchdog gets the context and the configured timeout before close begins.
    Watchdog.start(context, timeout);

    LOG.info("Zenrelor Agent context is going to shutdown...");
    try {
      context.close();
      // Cleared only when close succeeds; if close throws, the field keeps the closed context.
      context = null;
    } catch (Exception e) {
      LOG.warn("Zenrelor Agent context close failed", e);
    }

    LOG.info("Zenrelor Agent logging is going to shutdown...");
    // Logback is stopped last, so this message is among the final ones written.
    try {
      var lc = (LoggerContext) LoggerFactory.getILoggerFactory();
      lc.stop();
    } catch (Exception e) {
      // Logging is already stopped here, so the error goes straight to standard error.
      e.printStackTrace();
    }

    return true;
  }

  /**
   * Guarded by the class lock held in exit().
   */
  private static Thread exitThread = null;

  /**
   * Only the first call starts a thread; later calls, whatever their code, are ignored. The caller
   * returns at once, while System.exit, which runs the shutdown hooks including shutdown(),
   * proceeds on its own thread.
   */
  public static synchronized void exit(int code) {
    if (exitThread == null) {
      exitThread = new Thread(() -> {
        if (LOG != null) {
          LOG.warn("Waiting for exit to complete...");
        }
        // Blocks this thread until the shutdown hooks finish.
        System.exit(code);
      }, "exit-thread");
      exitThread.start();
    }
  }
}
