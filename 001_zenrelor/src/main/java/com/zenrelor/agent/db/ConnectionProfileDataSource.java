/*
 * Connects straight through a JDBC Driver, rebuilding the settings for each connection from a
 * DataSourceConfiguration supplier. Spring's AbstractDataSource provides the remaining DataSource
 * methods. For each call it takes the current URL and properties, applies the credentials and
 * login timeout, and sets the SSL context only while connecting. DataSourceAndEngine can place a
 * Hikari pool in front of it.
 */
package com.zenrelor.agent.db;

import com.zenrelor.agent.doctor.Timing;
import com.zenrelor.agent.pki.ZenrelorSSLContext;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.AbstractDataSource;

public class ConnectionProfileDataSource extends AbstractDataSource {
  private static final Logger LOG = LoggerFactory.getLogger(ConnectionProfileDataSource.class);
  private static final Logger SQL = LoggerFactory.getLogger("SQL");

  /**
   * Only these keys appear in the SQL trace line, so user and password are left out of it.
   */
  private static final Set<String> LOG_PROPS = new LinkedHashSet<>(Arrays.asList("defaultRowPrefetch", "timeout"));
  private final Engine engine;

  private final Driver driver;
  private final Supplier<DataSourceConfiguration> configurationSupplier;
  /**
   * Zero means no timeout is passed to the driver. Volatile so that a value set on one thread is
   * seen by threads that connect.
   */
  private volatile int loginTimeout = 0;

  public ConnectionProfileDataSource(Engine engine, ClassLoader driverClassLoader, Supplier<DataSourceConfiguration> configurationSupplier) {
    this.engine = Objects.requireNonNull(engine);
    // The driver is loaded once, through the engine and the given class loader, and reused for
    // every connection.
    this.driver = engine.loadDriver(Objects.requireNonNull(driverClassLoader));
    this.configurationSupplier = Objects.requireNonNull(configurationSupplier);
  }

  @Override
  public void setLoginTimeout(int seconds) {
    this.loginTimeout = seconds;
  }

  @Override
  public Connection getConnection() throws SQLException {
    return getConnection(null, null);
  }

  @Override
  public Connection getConnection(String username, String password) throws SQLException {
    Timing t = new Timing();
    // Asking the supplier on every connect picks up reloaded configuration, or throws if the
    // reload fails.
    DataSourceConfiguration config = configurationSupplier.get();
    engine.getSslPropertiesConfigurer().beforeConnect();
    if (config.sslContext() != null) {
      ZenrelorSSLContext.setContext(config.sslContext());
    }
    Properties props = new Properties();
    // Copies the configured properties so the credentials and timeout below never change the
    // shared configuration.
    props.putAll(config.properties());
    // A non-null username or password overrides the "user" or "password" from the profile, and
    // nulls keep the profile values.
    if (username != null) {
      props.setProperty("user", username);
    }
    if (password != null) {
      props.setProperty("password", password);
    }
    int loginTimeout = this.loginTimeout;
    if (loginTimeout > 0) {
      // The engine writes the timeout under its driver's own key and unit.
      engine.setLoginTimeout(props, loginTimeout);
    }
    Connection conn;
    try {
      conn = driver.connect(config.url(), props);
    } finally {
      // Removing the context in finally clears it even when connect throws.
      ZenrelorSSLContext.removeContext();
    }
    if (SQL.isTraceEnabled()) {
      Map<Object, Object> propsToShow = new LinkedHashMap<>(props);
      propsToShow.keySet().retainAll(LOG_PROPS);
      SQL.trace("CONNECT {} sec. PROPS: {}", t.elapsed(), propsToShow);
    }
    // Driver.connect returns null when the driver does not accept the URL, and that null is
    // returned as is.
    return conn;
  }
}
