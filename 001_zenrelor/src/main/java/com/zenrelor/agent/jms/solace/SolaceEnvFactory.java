/*
 * Assembles the environment Hashtable that SolaceConnectionFactoryFactory hands to the vendor
 * factory method. Both entry points start from the required broker URL and add credentials for one
 * scheme: either an OAuth access token fetched at call time, or a required username and password.
 * Both finish with the initialContextProperties section, which is applied last and so can replace
 * any earlier key.
 */
package com.zenrelor.agent.jms.solace;

import com.zenrelor.agent.config.Configuration;
import com.zenrelor.agent.oauth.OauthTokenRefreshInOpa;

import java.util.Hashtable;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.naming.Context;

public class SolaceEnvFactory {
  /**
   * OAuth variant, where the token is read once here and the OAuth wrapper overwrites that key on
   * refresh.
   */
  public static Hashtable<String, Object> createEnvProps(@Nonnull Configuration config, @Nonnull OauthTokenRefreshInOpa oauthTokenRefreshStrategy) {
    Hashtable<String, Object> env = createConfig(config);
    setupOauthEnv(env, oauthTokenRefreshStrategy);
    setupCustomProps(config, env);

    return env;
  }

  /**
   * Basic variant, which fails through getStringRequired when username or password is absent.
   */
  public static Hashtable<String, Object> createEnvProps(@Nonnull Configuration config) {
    Hashtable<String, Object> env = createConfig(config);
    setupBasicAuthEnv(config, env);
    setupCustomProps(config, env);

    return env;
  }

  private static Hashtable<String, Object> createConfig(Configuration config) {
    Hashtable<String, Object> env = new Hashtable<>();
    env.put(Context.PROVIDER_URL, config.getStringRequired("brokerUrl"));

    return env;
  }

  private static void setupOauthEnv(Hashtable<String, Object> env, OauthTokenRefreshInOpa oauthTokenRefreshStrategy) {
    env.put(SolaceProps.SOLACE_JMS_OAUTH2_ACCESS_TOKEN, oauthTokenRefreshStrategy.getAccessToken().accessToken());
    env.put(SolaceProps.SOLACE_JMS_AUTHENTICATION_SCHEME, SolaceProps.AUTHENTICATION_SCHEME_OAUTH2);
  }

  private static void setupBasicAuthEnv(Configuration config, Hashtable<String, Object> env) {
    env.put(Context.SECURITY_PRINCIPAL, config.getStringRequired("username", "User name is not provided"));
    env.put(Context.SECURITY_CREDENTIALS, config.getStringRequired("password", "User password is not provided"));
  env.put(SolaceProps.SOLACE_JMS_AUTHENTICATION_SCHEME, SolaceProps.AUTHENTICATION_SCHEME_BASIC);
  }

  private static void setupCustomProps(Configuration config, Hashtable<String, Object> env) {
    Map<String, Object> customProps = config.getSection("initialContextProperties");
    customProps.forEach((key, value) -> {
      // Rejected with the key name, because Hashtable.put would otherwise throw a bare
      // NullPointerException on a null value.
      if (value == null) {
        throw new RuntimeException("Value is not specified for the Initial Context configuration property: " + key);
      }
      env.put(key, value);
    });
  }
}
