/*
 * Turns a parsed database profile into what is needed to open connections: the driver URL, the
 * driver properties and the SSL context. The static getConfig reads a raw Configuration into a
 * DbProfileConfiguration, including an optional Hikari pool config. An instance then claims
 * profiles through matches and builds a DataSourceConfiguration with configure.
 * dataSourceConfigurationSupplier re-parses the raw config on every call through reloadConfig,
 * which rejects a change of adapter or pool settings. The nested supplier keeps the previous URL
 * supplier whenever the URL template is unchanged.
 */
package com.zenrelor.agent.db;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.zenrelor.agent.config.ConfigParserException;
import com.zenrelor.agent.config.Configuration;
import com.zenrelor.agent.pki.ZenrelorSSLContext;
import com.zenrelor.agent.utils.DynamicTemplate;
import com.zenrelor.agent.utils.ShellScriptSupplierFactory;
import com.zaxxer.hikari.HikariConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.apache.commons.text.StringSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class ConnectionConfigurer {
  private static final Logger LOG = LoggerFactory.getLogger(ConnectionConfigurer.class);

  private final String urlTemplate;
  private final int defaultPort;
  private final Set<String> names;
  private final Engine engine;
  /**
   * Maps a profile property name to the name the driver expects. The constructor always adds
   * username to user; renameProperty adds more, and a repeated source name replaces the earlier
   * target.
   */
  private final Map<String,String> propertyAliases = new HashMap<>();

  public ConnectionConfigurer(Engine engine, String urlTemplate, int defaultPort, String... names) {
    this.engine = engine;
    this.urlTemplate = urlTemplate;
    this.defaultPort = defaultPort;
    // A LinkedHashSet drops duplicate names and keeps their order for the URL prefix loop in
    // matches.
    this.names = new LinkedHashSet<>(Arrays.asList(names));
    renameProperty("username", "user");
  }

  /**
   * The profile is not consulted: each configurer always returns the engine it was built with.
   */
  public Engine getEngine(DbProfileConfiguration config) {
    return engine;
  }

  public boolean matches(DbProfileConfiguration config) {
    Objects.requireNonNull(config);
    var url = config.url();
    var adapter = config.adapter();
    // An adapter listed in names wins at once, even when the url names another database.
    if (names.contains(adapter)) {
      return true;
    }
    if (url == null) {
      return false;
    }
    // Each name is tried as a "jdbc:<name>:" prefix, e.g. with names "oracle" and
    // "oracle_enhanced", "jdbc:oracle:thin:@h:1521/db" matches on "oracle".
    for (var name : names) {
      if (url.startsWith("jdbc:" + name + ':')) {
        return true;
      }
    }
    return false;
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  public DataSourceConfiguration configure(DbProfileConfiguration config) {
    Objects.requireNonNull(config);
    var url = config.url();
    // A profile without url gets one built from host, port and database through urlTemplate.
    if (url == null) {
      url = buildUrlFromConfig(config);
    }

    Properties props = new Properties();
    // Defaults go in first, then SSL properties, then profile properties, so a profile key
    // overwrites a default of the same name, such as the Oracle defaultRowPrefetch.
    setDefaultProperties(props);
    if (config.sslContext() != null) {
      engine.getSslPropertiesConfigurer().setSslProperties(config.sslContext(), props);
    }

    // Null values and "zenrelor."-prefixed keys never reach the driver. Aliased keys are renamed,
    // e.g. "timeout" becomes "loginTimeout" for SQL Server.
    config.properties().forEach((k, v) -> {
      if (isAcceptedProperty(k, v)) {
        String alias = propertyAliases.get(k);
        String key = alias == null ? k : alias;
        props.setProperty(key, v.toString());
      }
    });

    var dt = new DynamicTemplate(url);
    // A URL with template variables is refused unless isUrlTemplateSupported holds for this
    // configurer.
    if (dt.hasVariables() && !isUrlTemplateSupported()) {
      throw new ConfigParserException("adapter doesn't support URL templates");
    }
    // The template sees all profile properties, including the "zenrelor." ones dropped above.
    Supplier<String> urlSupplier = dt.make(new ShellScriptSupplierFactory(executor), config.properties());
    return new DataSourceConfiguration(urlSupplier, props, config.sslContext(), dt);
  }

  /**
   * One cached pool shared by every configurer. It makes threads on demand, and because they are
   * daemon threads they do not keep the JVM running.
   */
  private final static ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
      .setDaemon(true).setNameFormat("shell-executor-%d").build());

  /**
   * Decides which profile properties reach the driver.
   */
  protected boolean isAcceptedProperty(String k, Object v) {
    return v != null && !k.startsWith("zenrelor.");
  }

  /**
   * The URL of a profile given by host, port and database rather than by url.
   */
  protected String buildUrlFromConfig(DbProfileConfiguration config) {
    return buildUrlFromConfig(urlTemplate, getCommonVars(config));
  }

  protected String buildUrlFromConfig(String template, Map<String, String> vars) {
    return StringSubstitutor.replace(template, vars);
  }

  /**
   * The host, port (the default one when unset) and database of a profile, as template variables.
   */
  protected Map<String, String> getCommonVars(DbProfileConfiguration config) {
    var host = config.host();
    var port = config.port();
    var database = config.database();
    var vars = new HashMap<String, String>();
    vars.put("host", host);
    // A null port falls back to the defaultPort given to the constructor and is stored as text.
    vars.put("port", "" + (port != null ? port : defaultPort));
    vars.put("database", database);
    return vars;
  }

  /**
   * Only a configurer that lists the name "jdbc" accepts URL templates.
   */
  protected boolean isUrlTemplateSupported() {
    return names.contains("jdbc");
  }

  /**
   * Parses one raw profile section without choosing a configurer. The keys read here are consumed,
   * and every other key is collected into the properties map.
   */
  public static DbProfileConfiguration getConfig(Configuration config) {
    Objects.requireNonNull(config);
    var adapter = config.getString("adapter");
    // The driver class can be given under any of three keys.
    var driver = config.getString("driverClassName", "driverClass", "driver");
    var url = config.getString("url");
    // An unset host becomes "localhost", so a URL built from the template always has a host.
    var host = config.getStringOrDefault("host", "localhost");
    var port = config.getInteger("port");
    var database = config.getString("database");
    HikariConfig poolConfig;
    // A null result means no pooling, and poolConfig stays null.
    Configuration pooling = config.getSectionOrBoolean("pooling", "pooled");
    if (pooling == null) {
      poolConfig = null;
    }
    else {
      poolConfig = new HikariConfig();
      // Pool size defaults are a minimum of 1 idle connection and a maximum of 10 connections,
      // also read under maxSize.
      int minSize = pooling.getIntegerOrDefault("minSize", 1);
      poolConfig.setMinimumIdle(minSize);
      int size = pooling.getIntegerOrDefault(Configuration.Keys.oneOf("size", "maxSize"), 10);
      poolConfig.setMaximumPoolSize(size);
      String testQuery = pooling.getString("testQuery");
      if (testQuery != null) {
        poolConfig.setConnectionTestQuery(testQuery);
      }

      Integer idleTimeout = pooling.getInteger("idleTimeout");
      if (idleTimeout != null) {
        poolConfig.setIdleTimeout(idleTimeout);
      }

      Integer maxLifetime = pooling.getInteger("lifetime", "maxLifetime");
      if (maxLifetime != null) {
        poolConfig.setMaxLifetime(maxLifetime);
      }

      Integer connectionTimeout = pooling.getInteger("connectionTimeout", "timeout");
      if (connectionTimeout != null) {
        poolConfig.setConnectionTimeout(connectionTimeout);
      }
      poolConfig.setJdbcUrl("dummy");
      // validate runs Hikari's own checks on the pool values during parsing, so bad numbers fail
      // here and not when the pool opens.
      poolConfig.validate();
    }

    var ssl = config.getSectionIgnoringOther("ssl");
    var sslContext = ssl != null ? ZenrelorSSLContext.fromConfiguration(ssl) : null;
    // These leftover keys become driver properties in configure, after aliasing and filtering.
    Map<String, Object> props = config.getUnknownProperties();

    return new DbProfileConfiguration(adapter, driver, url, host, port, database, poolConfig, sslContext, props);
  }

  /**
   * Re-parses the raw config and accepts it only if this configurer still matches it and the pool
   * settings are equal to those in previousConfig.
   */
  public DataSourceConfiguration reloadConfig(Configuration unresolvedConfig, DbProfileConfiguration previousConfig) {
    var config = ConnectionConfigurer.getConfig(unresolvedConfig);
    if (!matches(config)) {
      throw new ConfigParserException("Changing database driver or adapter is not supported", unresolvedConfig.getContext());
    }
    // The check always compares against the first parsed profile, because previousConfig is fixed
    // when the supplier is created.
    if (!ConnectionConfigurer.canChangePoolingConfig(previousConfig.hikariConfig(), config.hikariConfig())) {
      throw new ConfigParserException("Changing [pool] configuration is not supported", unresolvedConfig.getContext());
    }
    return configure(config);
  }

  /**
   * Each get re-parses rawConfig, so later config edits reach new connections. A failed reload
   * throws from get.
   */
  public Supplier<DataSourceConfiguration> dataSourceConfigurationSupplier(Configuration rawConfig, DbProfileConfiguration previousConfig) {
    return new DynamicTemplateAwareSupplier(() -> reloadConfig(rawConfig, previousConfig));
  }

  /**
   * Two nulls, or the same object, count as no change. Otherwise every pool field except the pool
   * name must be equal.
   */
  static boolean canChangePoolingConfig(HikariConfig from, HikariConfig to) {
    if (from == to) {
      return true;
    }
    LOG.debug("Checking if can change pool config from {} to {}", poolStr(from), poolStr(to));
    if (from == null) {
      // changing from non-pooled to pooled is allowed
      return true;
    }
    if (to == null) {
      // switching from pooled to non-pooled is disallowed
      return false;
    }
    // compare everything except name
    return from.getMinimumIdle() == to.getMinimumIdle()
      && from.getMaximumPoolSize() == to.getMaximumPoolSize()
      && Objects.equals(from.getConnectionTestQuery(), to.getConnectionTestQuery())
      && from.getIdleTimeout() == to.getIdleTimeout()
      && from.getMaxLifetime() == to.getMaxLifetime()
      && from.getConnectionTimeout() == to.getConnectionTimeout();
  }

  /**
   * Builds the text of a pool config for the debug log in canChangePoolingConfig, with
   * "<disabled>" for no pool.
   */
  private static String poolStr(HikariConfig p) {
    if (p == null) {
      return "<disabled>";
    }
    return "PoolConfig{minSize=%d,maxSize=%d,lifetime=%dms,idleTimeout=%dms,connectionTimeout=%dms}"
      .formatted(p.getMinimumIdle(), p.getMaximumPoolSize(), p.getMaxLifetime(), p.getIdleTimeout(), p.getConnectionTimeout());
  }

  /**
   * Returns this so calls can be chained on a new configurer, as in DataSourceFactory. Empty or
   * null names fail the Spring assertions.
   */
  public ConnectionConfigurer renameProperty(String from, String to) {
    Assert.hasLength(from, "from must be defined");
    Assert.hasLength(to, "to must be defined");
    propertyAliases.put(from, to);
    return this;
  }

  /**
   * Hook that adds driver defaults before the profile properties are applied. It adds nothing
   * here, and subclasses override it.
   */
  @SuppressWarnings({"unused", "RedundantSuppression"})
  protected void setDefaultProperties(Properties props) {
  }

  /**
   * Wraps a reload factory and remembers the last configuration it returned.
   */
  static class DynamicTemplateAwareSupplier implements Supplier<DataSourceConfiguration> {
    private final Supplier<DataSourceConfiguration> factory;
    private DataSourceConfiguration previous;

    DynamicTemplateAwareSupplier(Supplier<DataSourceConfiguration> factory) {
      this.factory = factory;
    }

    @Override
    public DataSourceConfiguration get() {
      // The factory runs outside the lock, so two threads can reload at once, and only remember is
      // serialized.
      var current = factory.get();
      return remember(current);
    }

    /**
     * Synchronized so that the read and the replacement of previous happen together. The first
     * call has no previous, so it keeps the new URL supplier.
     */
    private synchronized DataSourceConfiguration remember(DataSourceConfiguration current) {
      if (previous != null
        && Objects.equals(current.dynamicTemplate(), previous.dynamicTemplate())) {
        // Reuse the previous URL supplier when the template is unchanged
        current = current.withUrlSupplier(previous.urlSupplier());
      }
      previous = current;
      return current;
    }
  }
}
