/*
 * Builds Solace JMS connection factories by reflection through a vendor utility class loaded from
 * the caller's class loader. The constructor resolves the static
 * createConnectionFactory(Hashtable) method once. Each createFromEnv call invokes that method with
 * an environment table, then applies settings through the factory's own setProperty method. OAuth
 * retry defaults are applied first and the configured overrides second, so an override can replace
 * a default.
 */
package com.zenrelor.agent.jms.solace;

import com.zenrelor.agent.config.Configuration;

import jakarta.jms.ConnectionFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

public class SolaceConnectionFactoryFactory {
  public static final String SOL_JMS_UTILITY_CLASS = "com.solacesystems.jms.SolJmsUtility";
  public static final String FAILED_TO_CONFIGURE_CONNECTION_FACTORY_MSG = "Failed to configure connection factory using property \"%s\": %s";
  /**
   * Static method, so it is invoked with a null target.
   */
  private final Method createConnectionFactory;
  private final SolaceAuthType authType;
  private final Map<String, Object> cfOverrides;

  public SolaceConnectionFactoryFactory(@Nonnull Configuration config, @Nonnull ClassLoader classLoader, @Nonnull SolaceAuthType authType) {
    Objects.requireNonNull(config);
    Objects.requireNonNull(classLoader);

    this.authType = authType;
    // Entries are applied as they are to every factory this instance builds.
    this.cfOverrides = config.getSection("connectionFactoryProperties");

    try {
      Class<?> clazz = classLoader.loadClass(SOL_JMS_UTILITY_CLASS);
      this.createConnectionFactory = clazz.getMethod("createConnectionFactory", Hashtable.class);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Synchronized, so factory rebuilds from several threads run one at a time.
   */
  public synchronized ConnectionFactory createFromEnv(Hashtable<String, Object> env) {
    try {
      ConnectionFactory cf = (ConnectionFactory) this.createConnectionFactory.invoke(null, env);
      configureCf(cf);
      return cf;
    } catch (RuntimeException e) {
      throw e;
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e.getCause());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void configureCf(ConnectionFactory cf) throws Exception {
    var setProperty = cf.getClass().getMethod("setProperty", String.class, Object.class);

    configureCfDefaults(cf, setProperty);
    configureCfOverrides(cf, setProperty);
  }

  /**
   * With OAuth the three retry counts are set to 0. A rejected token then reaches the caller,
   * where SolaceOauthAwareConnectionFactory can refresh it and retry once.
   */
  private void configureCfDefaults(ConnectionFactory cf, Method setProperty) throws Exception {
    if (authType == SolaceAuthType.OAUTH) {
      setProperty.invoke(cf, "ReconnectRetries", 0);
      setProperty.invoke(cf, "ConnectRetries", 0);
      setProperty.invoke(cf, "ReceiveReconnectRetries", 0);
    }
  }

  private void configureCfOverrides(ConnectionFactory cf, Method setProperty) {
    // The first failing property aborts the loop, and properties already set stay on the factory.
    cfOverrides.forEach((key, value) -> {
      try {
        setProperty.invoke(cf, key, value);
      } catch (InvocationTargetException e) {
        // Reports the exception thrown by the vendor setter, not the reflection wrapper.
        throw new RuntimeException(String.format(FAILED_TO_CONFIGURE_CONNECTION_FACTORY_MSG, key, e.getCause().getMessage()));
      } catch (Exception e) {
        throw new RuntimeException(String.format(FAILED_TO_CONFIGURE_CONNECTION_FACTORY_MSG, key, e.getMessage()));
      }
    });
  }
}
