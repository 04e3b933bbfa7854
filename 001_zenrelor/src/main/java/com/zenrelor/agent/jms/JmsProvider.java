/*
 * Maps provider names from configuration to factories that build a JMS ConnectionFactory for
 * Amazon SQS, ActiveMQ, IBM MQ or an arbitrary class, along with a DestinationResolver. A caller
 * looks up a constant with find by one of its aliases, then calls createConnectionFactory with
 * that provider's configuration section and an optional class loader. The IBM MQ and custom
 * factories are loaded by class name and configured by binding configuration entries onto bean
 * properties with Spring's DataBinder, so their driver classes are needed only on the supplied
 * class loader at runtime. Only CUSTOM replaces the default dynamic destination resolver.
 */
package com.zenrelor.agent.jms;

import com.amazon.sqs.javamessaging.ProviderConfiguration;
import com.amazon.sqs.javamessaging.SQSConnectionFactory;
import com.zenrelor.agent.config.Configuration;
import com.zenrelor.agent.pki.ZenrelorSSLContext;

import jakarta.jms.ConnectionFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.RedeliveryPolicy;
import org.fest.reflect.core.Reflection;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.jms.support.destination.DestinationResolver;
import org.springframework.jms.support.destination.DynamicDestinationResolver;
import org.springframework.util.StringUtils;
import org.springframework.validation.DataBinder;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.SqsClientBuilder;

public enum JmsProvider {
  AMAZON_SQS("sqs", "amazon-sqs") {
    @Override
    public ConnectionFactory createConnectionFactory(Configuration config, ClassLoader classloader) {
      // Region and keys are all optional; with no region set, the SDK builder falls back to its
      // own default region lookup when built.
      var region = config.getString("region");
      var accessKey = config.getString("accessKey");
      var secretKey = config.getString("secretKey");
      var builder = SqsClient.builder();

      if (StringUtils.hasLength(region)) {
        builder = builder.region(Region.of(region));
      }

      // Static credentials are used only when both keys are non-empty; a single key on its own is
      // ignored and the SDK default credentials provider chain applies instead.
      if (StringUtils.hasLength(accessKey) && StringUtils.hasLength(secretKey)) {
        builder = builder.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey)));
      } else {
        builder = builder.credentialsProvider(DefaultCredentialsProvider.create());
      }

      return new SQSConnectionFactory(new ProviderConfiguration(), builder.build());
    }
  },

  ACTIVE_MQ("activemq", "active-mq") {
    @Override
    public ConnectionFactory createConnectionFactory(Configuration configs, ClassLoader classloader) {
      // Without a broker URL under url or brokerUrl, the no-arg ActiveMQ factory uses its built-in
      // default broker address.
      var brokerURL = configs.getString("url", "brokerUrl");
      var result = (brokerURL != null ? new ActiveMQConnectionFactory(brokerURL) : new ActiveMQConnectionFactory());

      var retry = configs.getSection("redelivery");
      var policy = new RedeliveryPolicy();
      // maxAttempts defaults to -1, which ActiveMQ treats as unlimited redelivery; collision
      // avoidance randomly spreads each delay so redelivered messages do not retry in lockstep.
      policy.setUseCollisionAvoidance(true);
      policy.setMaximumRedeliveries(retry.getIntegerOrDefault("maxAttempts", -1));

      // The same value, in milliseconds, sets both the first delay and the base delay that the
      // multiplier grows from.
      var initialDelay = retry.getPositiveIntegerOrDefault("initialDelay", 1000);
      policy.setRedeliveryDelay(initialDelay);
      policy.setInitialRedeliveryDelay(initialDelay);
      policy.setMaximumRedeliveryDelay(retry.getPositiveIntegerOrDefault("maxDelay", 600000));

      // With the defaults, delays grow fivefold before jitter: 1000, 5000, 25000, 125000, then
      // capped at 600000 ms. A multiplier of 1 or less leaves a fixed 1000 ms delay.
      var backoff = retry.getDoubleOrDefault("delayMultiplier", 5D);
      if (backoff > 1.0) {
        policy.setUseExponentialBackOff(true);
        policy.setBackOffMultiplier(backoff);
      }

      result.setRedeliveryPolicy(policy);
      return result;
    }
  },

  IBM_MQ("ibm-mq") {
    @Override
    public ConnectionFactory createConnectionFactory(Configuration configs, ClassLoader classloader) {
      // Because the class is loaded by name, the IBM MQ jars are needed only when this provider is
      // chosen.
      var className = "com.ibm.mq.jakarta.jms.MQConnectionFactory";
      // A mutable copy lets transportType be rewritten without altering the caller's
      // configuration; every other entry is bound as given.
      Map<String, Object> properties = new HashMap<>(configs);

      try {
        var transportType = configs.get("transportType");
        // Symbolic transport names, in short or WMQ_CM_ form and in any case, are replaced by the
        // integers 0 and 1 that the bean property takes; other strings and non-string values pass
        // through unchanged.
        if (transportType instanceof String tt) {
          if (tt.equalsIgnoreCase("BINDINGS") || tt.equalsIgnoreCase("WMQ_CM_BINDINGS")) {
            properties.put("transportType", 0);
          } else if (tt.equalsIgnoreCase("CLIENT") || tt.equalsIgnoreCase("WMQ_CM_CLIENT")) {
            properties.put("transportType", 1);
          }
        }

        // A null class loader falls back to the one that loaded this enum.
        Class<?> clazz = Objects.requireNonNullElseGet(classloader, this.getClass()::getClassLoader)
          .loadClass(className);
        var bean = BeanUtils.instantiateClass(clazz);

        var binder = new DataBinder(bean);
        binder.initBeanPropertyAccess();
        // By default DataBinder skips keys that match no bean property, while a value that cannot
        // be converted is recorded as an error and thrown below together with the binding result.
        binder.bind(new MutablePropertyValues(properties));

        if (binder.getBindingResult().hasErrors()) {
          throw new RuntimeException("Failed to configure MQ ConnectionFactory: " + className + ". " + binder.getBindingResult());
        }

        // mqcsp is applied only when the key is present, so both true and false are set
        // explicitly. The property key is read from the driver's JmsConstants and applied through
        // setBooleanProperty, both reflectively.
        var mqcsp = configs.getBoolean("mqcsp");
        if (mqcsp != null) {
          Class<?> constants = (classloader == null ? this.getClass().getClassLoader() : classloader)
            .loadClass("com.ibm.msg.client.jakarta.jms.JmsConstants");
          String mqcspProperty  = Reflection.staticField("USER_AUTHENTICATION_MQCSP")
            .ofType(String.class)
            .in(constants)
            .get();
          Reflection.method("setBooleanProperty")
            .withParameterTypes(String.class, boolean.class)
            .in(bean)
            .invoke(mqcspProperty, mqcsp);
        }

        var ssl = configs.getSection("ssl", "tls");
        // Any non-empty ssl or tls section turns on TLS and then requires cipherSuite. The socket
        // factory comes from the agent's own SSL context, built from that same section.
        if (!ssl.isEmpty()) {
          String cipherSuite = ssl.getStringRequired("cipherSuite",
            "Using SSL configuration for IBM MQ requires configuring cipherSuite");
          Reflection.method("setSSLCipherSuite")
            .withParameterTypes(String.class)
            .in(bean)
            .invoke(cipherSuite);

          ZenrelorSSLContext sslContext = ZenrelorSSLContext.fromConfiguration(ssl);
          Reflection.method("setSSLSocketFactory")
            .withParameterTypes(Object.class)
            .in(bean)
            .invoke(sslContext.newSocketFactory());
        }

        return (ConnectionFactory) bean;
      } catch (ClassNotFoundException e) {
        throw new RuntimeException("MQConnectionFactory class not found, please provide JMS driver files for IBM MQ", e);
      }
    }
  },

  CUSTOM("custom") {
    @Override
    public ConnectionFactory createConnectionFactory(Configuration configs, ClassLoader classloader) {
      // class or className is mandatory. The whole configuration, including that key, is then
      // bound onto the new instance, and unmatched keys are skipped.
      String className = configs.getStringRequired(Configuration.Keys.oneOf("class", "className"), "Please provide className for connection factory");
      try {
        // The class needs a usable constructor for BeanUtils and must implement ConnectionFactory,
        // otherwise the cast below throws ClassCastException.
        Class<?> clazz = Objects.requireNonNullElseGet(classloader, this.getClass()::getClassLoader).loadClass(className);
        var bean = BeanUtils.instantiateClass(clazz);

        var binder = new DataBinder(bean);
        binder.initBeanPropertyAccess();
        binder.bind(new MutablePropertyValues(configs));
        if (binder.getBindingResult().hasErrors()) {
          throw new RuntimeException("Failed to configure ConnectionFactory: " + className + ". " + binder.getBindingResult());
        }

        return (ConnectionFactory) bean;
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public DestinationResolver createDestinationResolver(Configuration configs) {
      // Without destinationResolverClass or destinationResolverClassName, the default dynamic
      // resolver is kept. Otherwise the class comes from the thread context class loader rather
      // than the loader passed to createConnectionFactory, and is bound from
      // destinationResolverProperties.
      var className = configs.getString("destinationResolverClass", "destinationResolverClassName");
      if (!StringUtils.hasLength(className)) {
        return super.createDestinationResolver(configs);
      }

      var destProps = configs.getSection("destinationResolverProperties");
      try {
        Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(className);
        var bean = BeanUtils.instantiateClass(clazz);

        var binder = new DataBinder(bean);
        binder.initBeanPropertyAccess();
        binder.bind(new MutablePropertyValues(destProps));
        if (binder.getBindingResult().hasErrors()) {
          throw new RuntimeException("Failed to configure DestinationResolver: " + className + ". " + binder.getBindingResult());
        }

        return (DestinationResolver) bean;
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
    }
  };

  /**
   * Aliases matched by find; Set.of rejects a duplicate alias within one constant.
   */
  private final Set<String> names;
  public abstract ConnectionFactory createConnectionFactory(Configuration configs,
    ClassLoader classloader);

  /**
   * DynamicDestinationResolver resolves names through the Session's createQueue or createTopic.
   */
  public DestinationResolver createDestinationResolver(Configuration configs) {
    return new DynamicDestinationResolver();
  }

  /**
   * Matching is exact and case-sensitive: "sqs" finds AMAZON_SQS but "SQS" does not. An unknown
   * name returns null, and a null name throws NullPointerException from the contains call of
   * Set.of.
   */
  public static JmsProvider find(String name) {
    for (var provider: JmsProvider.values()) {
      if (provider.names.contains(name)) {
        return provider;
      }
    }
    return null;
  }

  JmsProvider(String... names) {
    this.names = Set.of(names);
  }
}
