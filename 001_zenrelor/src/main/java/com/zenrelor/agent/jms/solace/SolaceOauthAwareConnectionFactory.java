/*
 * Wraps a Solace connection factory built with an OAuth access token and rebuilds it when the
 * broker answers 401 with subcode 93. Each create method runs its call through
 * withUpdateAccessToken. If isAuthException matches the failure, updateCf fetches a new token,
 * writes it into the shared env table and swaps in a new wrapped factory. The call is then retried
 * exactly once, and any second failure propagates unchanged.
 */
package com.zenrelor.agent.jms.solace;

import com.zenrelor.agent.config.Configuration;
import com.zenrelor.agent.oauth.OauthTokenRefreshInOpa;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSContext;
import jakarta.jms.JMSException;
import jakarta.jms.JMSRuntimeException;
import jakarta.jms.JMSSecurityException;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolaceOauthAwareConnectionFactory implements ConnectionFactory {
  private static final String SOLACE_TOKEN_EXPIRATION_EXCEPTION_MSG = "401: Unauthorized [Subcode:93]";
  private static final String EXCEPTION_CLASS = "com.solacesystems.jcsmp.JCSMPErrorResponseException";

  private static final Logger LOG = LoggerFactory.getLogger(SolaceOauthAwareConnectionFactory.class);

  private final Class<?> authExceptionClass;
  private final Method getResponseCode;
  private final Method getSubcodeEx;

  private final Hashtable<String, Object> env;
  private final OauthTokenRefreshInOpa oauthTokenRefreshStrategy;
  private final SolaceConnectionFactoryFactory connectionFactoryFactory;

  /**
   * Volatile because updateCf replaces it while other threads call through it. The lambdas read
   * this field on each invocation, so the retry uses the rebuilt factory.
   */
  private volatile ConnectionFactory wrappedCf;

  public SolaceOauthAwareConnectionFactory(@Nonnull Configuration config, @Nonnull ClassLoader classLoader) {
    Objects.requireNonNull(config);
    Objects.requireNonNull(classLoader);

    this.oauthTokenRefreshStrategy = new OauthTokenRefreshInOpa(config.getSectionRequired("oauth", "No OAuth settings specified"));
    this.env = SolaceEnvFactory.createEnvProps(config, oauthTokenRefreshStrategy);
    this.connectionFactoryFactory = new SolaceConnectionFactoryFactory(config, classLoader, SolaceAuthType.OAUTH);
    // Built eagerly, with the token fetched inside createEnvProps.
    this.wrappedCf = this.connectionFactoryFactory.createFromEnv(this.env);

    // If the vendor exception class cannot be loaded, construction fails even though the wrapped
    // factory already exists.
    try {
      authExceptionClass = classLoader.loadClass(EXCEPTION_CLASS);
      getResponseCode = authExceptionClass.getMethod("getResponseCode");
      getSubcodeEx = authExceptionClass.getMethod("getSubcodeEx");
    } catch (Exception e) {
      throw new RuntimeException("Failed to load class " + EXCEPTION_CLASS, e);
    }
  }

  @Override
  public Connection createConnection() throws JMSException {
    return withUpdateAccessToken(() -> wrappedCf.createConnection());
  }

  @Override
  public Connection createConnection(String userName, String password) throws JMSException {
    return withUpdateAccessToken(() -> wrappedCf.createConnection(userName, password));
  }

  @Override
  public JMSContext createContext() {
    return withUpdateAccessToken(() -> wrappedCf.createContext());
  }

  @Override
  public JMSContext createContext(String userName, String password) {
    return withUpdateAccessToken(() -> wrappedCf.createContext(userName, password));
  }

  @Override
  public JMSContext createContext(String userName, String password, int sessionMode) {
    return withUpdateAccessToken(() -> wrappedCf.createContext(userName, password, sessionMode));
  }

  @Override
  public JMSContext createContext(int sessionMode) {
    return withUpdateAccessToken(() -> wrappedCf.createContext(sessionMode));
  }

  private Connection withUpdateAccessToken(ThrowingJmsAction action) throws JMSException {
    try {
      return action.get();
    } catch (JMSSecurityException e) {
      if (isAuthException(e)) {
        updateCf();
        // Only one retry, and a second auth failure is thrown to the caller.
        return action.get();
      }
      throw e;
    }
  }

  /**
   * JMSContext methods throw the unchecked JMSRuntimeException, which needs this separate
   * overload.
   */
  private JMSContext withUpdateAccessToken(Supplier<JMSContext> action) {
    try {
      return action.get();
    } catch (JMSRuntimeException e) {
      if (isAuthException(e)) {
        updateCf();
        return action.get();
      }
      throw e;
    }
  }

  private void updateCf() {
    var accessToken = oauthTokenRefreshStrategy.getAccessToken().accessToken();
    // Mutates the env table from the constructor, so every later rebuild starts from the newest
    // token.
    env.put(SolaceProps.SOLACE_JMS_OAUTH2_ACCESS_TOKEN, accessToken);
    wrappedCf = connectionFactoryFactory.createFromEnv(env);
  }

  private boolean isAuthException(Exception e) {
    Throwable t = e.getCause();

    // A fast string check on the cause: for example, a cause printing "...: 401: Unauthorized
    // [Subcode:93]" matches. Otherwise the reflective check compares response code 401 and subcode
    // 93.
    if (t != null && t.toString().endsWith(SOLACE_TOKEN_EXPIRATION_EXCEPTION_MSG)) {
      return true;
    }

    synchronized (this) {
      if (authExceptionClass.isInstance(t)) {
        try {
          return Integer.valueOf(401).equals(getResponseCode.invoke(t))
            && Integer.valueOf(93).equals(getSubcodeEx.invoke(t));
        } catch (Exception ex) {
          // Reflection failure is logged and yields false, so the caller rethrows the original
          // exception.
          LOG.error("Failed to determine exception type of {}", e, ex);
        }
      }
    }
    return false;
  }

  /**
   * Needed because Supplier cannot throw the checked JMSException.
   */
  @FunctionalInterface
  private interface ThrowingJmsAction {
    Connection get() throws JMSException;
  }
}
