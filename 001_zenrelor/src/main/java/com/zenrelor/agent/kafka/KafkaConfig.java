/*
 * Turns one Kafka profile Configuration into layered client property maps. The constructor builds
 * bootstrap servers from either comma-separated url entries or a servers value. It fixes the
 * security protocol from the URL scheme and, for kafka+ssl, writes throwaway JKS trust and key
 * stores to temp files with random passwords. Shared settings go into properties, while serializer
 * choices, acks, retries and auto-commit go into separate producer and consumer maps. The getters
 * merge these maps in order, with later maps winning, so the fixed settings override anything the
 * user supplied.
 */
package com.zenrelor.agent.kafka;

import static org.apache.kafka.clients.CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_OFFSET_RESET_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.GROUP_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.ISOLATION_LEVEL_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.ACKS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.RETRIES_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.common.config.SslConfigs.SSL_KEYSTORE_LOCATION_CONFIG;
import static org.apache.kafka.common.config.SslConfigs.SSL_KEYSTORE_PASSWORD_CONFIG;
import static org.apache.kafka.common.config.SslConfigs.SSL_KEYSTORE_TYPE_CONFIG;
import static org.apache.kafka.common.config.SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG;
import static org.apache.kafka.common.config.SslConfigs.SSL_TRUSTSTORE_PASSWORD_CONFIG;
import static org.apache.kafka.common.config.SslConfigs.SSL_TRUSTSTORE_TYPE_CONFIG;

import com.google.common.collect.ImmutableMap;
import com.zenrelor.agent.config.ConfigParserException;
import com.zenrelor.agent.config.Configuration;
import com.zenrelor.agent.pki.PKI;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.common.IsolationLevel;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class KafkaConfig {

  /**
   * Key under which the schema registry client supplier is stored in the producer and consumer
   * maps; it is not in properties, so getAdminConfig never carries it.
   */
  public static final String SCHEMA_REGISTRY_SUPPLIER_PROP = "schema.registry.supplier";
  private static final Logger LOG = LoggerFactory.getLogger(KafkaConfig.class);
  /**
   * Default timeout in seconds; the constructor multiplies by 1000, so the default becomes 5000
   * ms.
   */
  private static final int DEFAULT_TIMEOUT = 5;

  /**
   * Settings shared by every client: bootstrap servers, security protocol, SSL store paths and
   * passwords, auto.register.schemas and copied user properties. Insertion order is kept, and a
   * later put of the same key replaces the earlier value.
   */
  private final Map<String, Object> properties = new LinkedHashMap<>();
  /**
   * Producer-only overrides, layered over properties in getProducerConfig.
   */
  private final Map<String, Object> producerConfig = new LinkedHashMap<>();
  /**
   * Consumer-only overrides, layered over properties in both getConsumerConfig overloads.
   */
  private final Map<String, Object> consumerConfig = new LinkedHashMap<>();
  private final boolean heroku;
  private final long timeout;
  private final boolean usesSchemaRegistry;

  public KafkaConfig(Configuration config) {
    this(config, null, null);
  }

  /**
   * Parse a connection config to provide access to individual configuration properties.
   */
  public KafkaConfig(Configuration config, ClassLoader classLoader, Supplier<? extends SchemaRegistryClient> schemaRegistrySupplier) {
    // Whole seconds from config become milliseconds; the long literal makes the product long, so a
    // large setting does not overflow int.
    this.timeout = config.getIntegerOrDefault("timeout", DEFAULT_TIMEOUT) * 1000L;
    this.heroku = config.getBooleanOrDefault("heroku", false);
    String urls = config.getString("url");
    boolean requiresSSL = false;
    // When url is empty and heroku is true, the KAFKA_URL environment variable takes its place, in
    // the same comma-separated format.
    if (!StringUtils.hasLength(urls) && heroku) { // HEROKU: on Heroku we can use env variables for kafka config
      urls = System.getenv("KAFKA_URL");
    }
    String servers;

    if (StringUtils.hasLength(urls)) {
      List<String> hostPorts = new ArrayList<>();
      try {
        String scheme = null;
        for (String url : StringUtils.tokenizeToStringArray(urls, ",")) {
          URI uri = new URI(url);
          if (uri.getScheme() == null) {
            throw new URISyntaxException(url, "missing scheme");
          }
          if (uri.getHost() == null) {
            throw new URISyntaxException(url, "can not parse host");
          }
          if (uri.getPort() == -1) {
            throw new URISyntaxException(url, "port must be specified");
          }
          hostPorts.add("%s:%d".formatted(uri.getHost(), uri.getPort()));
          // check that all urls has the same scheme
          if (scheme != null && !scheme.equals(uri.getScheme())) {
            throw new ConfigParserException(
              "All Kafka URLs must have the same scheme, but got %s and %s"
                .formatted(scheme, uri.getScheme()),
              config.getContext()
            );
          }
          scheme = uri.getScheme();
          // The scheme picks the protocol: kafka means plaintext, and kafka+ssl means SSL plus the
          // temp key stores below. enforceProtocol runs once per entry, but all entries share one
          // scheme, so it writes the same value each time.
          switch (scheme) {
            case "kafka" -> enforceProtocol(config, this.properties, false);
            case "kafka+ssl" -> {
              enforceProtocol(config, this.properties, true);
              requiresSSL = true;
            }
            default -> throw new ConfigParserException(
              "Unknown scheme in Kafka URL; " + scheme, config.getContext());
          }
        }
      } catch (URISyntaxException e) {
        // Malformed URIs and the three checks above all surface as ConfigParserException, with the
        // offending entry in the message.
        throw new ConfigParserException("Error in Kafka URL: " + e.getMessage(), config.getContext());
      }
      servers = StringUtils.collectionToCommaDelimitedString(hostPorts);
      // url excludes servers and bootstrap.servers; this check runs only after every URL has
      // parsed.
      if (config.hasProperty("servers", "bootstrap.servers")) {
        throw new ConfigParserException(
            "Cannot specify both [url] and [servers]", config.getContext());
      }
    } else {
      // Without a url, servers is used as given; no scheme exists then, so no protocol is set here
      // and no SSL stores are built.
      servers = config.getString("servers", "bootstrap.servers");
    }
    // Null here only when neither url nor servers was given.
    if (servers == null) {
      throw new ConfigParserException(
          "You should specify either [url] or [servers] property for Kafka profile",
          config.getContext());
    }
    properties.put(BOOTSTRAP_SERVERS_CONFIG, servers);

    if (requiresSSL) {
      try {
        // generate ephemeral keys-stores & truststore
        Configuration ssl = config.getSection("ssl");
        String trustStorePath = null;
        String keyStorePath = null;
        // Each store gets its own password made from 130 random bits printed in base 32, so at
        // most 26 characters; every KafkaConfig makes a new pair.
        String tsPassword = new BigInteger(130, new SecureRandom()).toString(32);
        String ksPassword = new BigInteger(130, new SecureRandom()).toString(32);

        KeyStore envTrustStore;
        // The trust store comes from ssl.cert, or under heroku from KAFKA_TRUSTED_CERT; if neither
        // is set, no truststore properties are written.
        String trustedCert = ssl.getString("cert");
        if (!StringUtils.hasLength(trustedCert) && heroku) {
          trustedCert = System.getenv("KAFKA_TRUSTED_CERT");
        }
        if (StringUtils.hasLength(trustedCert)) {
          envTrustStore = PKI.createTrustStore(trustedCert);
          trustStorePath = storeTemp(envTrustStore, tsPassword).getAbsolutePath();
        }

        KeyStore envKeyStore;
        String clientCertKey = ssl.getString("key");
        if (!StringUtils.hasLength(clientCertKey) && heroku) {
          clientCertKey = System.getenv("KAFKA_CLIENT_CERT_KEY");
        }
        String clientCert = ssl.getString("pem");
        if (!StringUtils.hasLength(clientCert) && heroku) {
          clientCert = System.getenv("KAFKA_CLIENT_CERT");
        }
        String clientKeyPassword = ssl.getString("keyPassword"); // when provided by user
        // A key store needs both the key and the pem certificate; with only one present, none is
        // created. keyPassword unlocks the supplied key, while ksPassword protects the generated
        // store.
        if (StringUtils.hasLength(clientCertKey) && StringUtils.hasLength(clientCert)) {
          envKeyStore =
              PKI.createKeyStore(clientCertKey, clientKeyPassword, clientCert, ksPassword);
          keyStorePath = storeTemp(envKeyStore, ksPassword).getAbsolutePath();
        }

        // Type, location and password are written together, and only for a store that was actually
        // saved.
        if (trustStorePath != null) {
          properties.put(SSL_TRUSTSTORE_TYPE_CONFIG, "JKS");
          properties.put(SSL_TRUSTSTORE_LOCATION_CONFIG, trustStorePath);
          properties.put(SSL_TRUSTSTORE_PASSWORD_CONFIG, tsPassword);
        }

        if (keyStorePath != null) {
          properties.put(SSL_KEYSTORE_TYPE_CONFIG, "JKS");
          properties.put(SSL_KEYSTORE_LOCATION_CONFIG, keyStorePath);
          properties.put(SSL_KEYSTORE_PASSWORD_CONFIG, ksPassword);
        }

      } catch (IOException | GeneralSecurityException e) {
        throw new ConfigParserException(
            "There was a problem creating the Kafka key stores: " + e.getMessage(),
            e,
            config.getContext());
      }
    }

    // The presence of schema.registry.url alone switches both clients to the Adaptive serializer
    // pair; otherwise keys and values are plain strings.
    usesSchemaRegistry = config.containsKey("schema.registry.url");
    String serializer = this.usesSchemaRegistry? AdaptiveSerializer.class.getName() : StringSerializer.class.getName();
    String deserializer = this.usesSchemaRegistry? AdaptiveDeserializer.class.getName() : StringDeserializer.class.getName();

    if (usesSchemaRegistry) {
      // Kafka hands its client config map to configured serializers, so the supplier travels
      // there; with the single-argument constructor it is null.
      producerConfig.put(SCHEMA_REGISTRY_SUPPLIER_PROP, schemaRegistrySupplier);
      consumerConfig.put(SCHEMA_REGISTRY_SUPPLIER_PROP, schemaRegistrySupplier);
    }
    // Put before user properties are copied, so a user value for auto.register.schemas replaces
    // it.
    properties.put("auto.register.schemas", false);

    // copy any other kafka client properties
    config.forEachUnknownProperty(properties::put);

    if (StringUtils.hasText(config.getString(SaslConfigs.SASL_JAAS_CONFIG))) {
      // enforce that SASL classes to load configured correctly
      ensureSaslConfigurationCorrect(config, classLoader);
    }

    // These producer keys are always replaced below, hence "will".
    warnIfPresent(config, /*maybe*/ false, KEY_SERIALIZER_CLASS_CONFIG, VALUE_SERIALIZER_CLASS_CONFIG, ACKS_CONFIG, RETRIES_CONFIG);

    producerConfig.put(KEY_SERIALIZER_CLASS_CONFIG, serializer);
    producerConfig.put(VALUE_SERIALIZER_CLASS_CONFIG, serializer);
    producerConfig.put(ACKS_CONFIG, "all");
    producerConfig.put(RETRIES_CONFIG, 0);

    // auto.offset.reset and isolation.level are set only when a getConsumerConfig caller supplies
    // them, and group.id only by the group overload, so a user value may survive; hence "may".
    warnIfPresent(config, /*maybe*/ true, AUTO_OFFSET_RESET_CONFIG, GROUP_ID_CONFIG, ISOLATION_LEVEL_CONFIG);

    // Deserializers and auto-commit are always replaced by consumerConfig.
    warnIfPresent(config, /*maybe*/ false,
        KEY_DESERIALIZER_CLASS_CONFIG, VALUE_DESERIALIZER_CLASS_CONFIG, ENABLE_AUTO_COMMIT_CONFIG);

    consumerConfig.put(KEY_DESERIALIZER_CLASS_CONFIG, deserializer);
    consumerConfig.put(VALUE_DESERIALIZER_CLASS_CONFIG, deserializer);
    consumerConfig.put(ENABLE_AUTO_COMMIT_CONFIG, false); // always false
  }

  /**
   * Fail-fast for misconfigured SASL
   */
  private void ensureSaslConfigurationCorrect(Configuration config, ClassLoader classLoader) {
    // Checks the login class and both callback handler settings in turn; blank settings are
    // skipped, and the first class that cannot be loaded stops construction.
    List.of(
        SaslConfigs.SASL_LOGIN_CLASS,
        SaslConfigs.SASL_CLIENT_CALLBACK_HANDLER_CLASS,
        SaslConfigs.SASL_LOGIN_CALLBACK_HANDLER_CLASS
      ).forEach(setting -> {
        String className = config.getString(setting);
        if (StringUtils.hasText(className)) {
          try {
            // Loads the class without running its static initializers. With a null loader, as
            // passed by the single-argument constructor, this class's own loader is used.
            Class.forName(className, /*initialize*/ false,
                classLoader != null ? classLoader : KafkaConfig.class.getClassLoader());
          } catch (ClassNotFoundException e) {
            String message = "Misconfigured SASL: could not load class specified at " + setting + " property";
            throw new ConfigParserException(message, e, config.getContext());
          }
        }
      });
  }

  public boolean usesSchemaRegistry() {
    return usesSchemaRegistry;
  }

  /**
   * Only logs; nothing is removed here, because the override comes from the later map layering in
   * the getters.
   */
  private static void warnIfPresent(Configuration config, boolean maybe, String... keys) {
    for (String key : keys) {
      if (config.hasProperty(key)) {
        LOG.warn("Property [{}] defined in config, {} be overwritten by Zenrelor settings.",
          key,
          maybe?"may":"will");
      }
    }
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  /**
   * Reconciles an explicit security.protocol with the URL scheme. For example, kafka+ssl with
   * SASL_SSL keeps SASL_SSL, kafka+ssl with SASL_PLAINTEXT fails, and no explicit value gives SSL
   * or PLAINTEXT. A value matching none of the four names passes through unchanged.
   */
  private static void enforceProtocol(Configuration config, Map<String, Object> props, boolean ssl) {
    String defined = config.getString(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG);
    if (defined != null) {
      boolean plaintextForced =
              SecurityProtocol.PLAINTEXT.name.equals(defined) ||
                      SecurityProtocol.SASL_PLAINTEXT.name.equals(defined);
      boolean sslForced =
              SecurityProtocol.SSL.name.equals(defined) ||
                      SecurityProtocol.SASL_SSL.name.equals(defined);
      if ((ssl && plaintextForced) || (!ssl && sslForced)) {
        String error = "Your Kafka configuration implies " + (ssl ? "ssl":"plaintext") + " protocol, but " + defined + " is enforced.";
        throw new ConfigParserException(error, config.getContext());
      }
    }

    String proto = defined == null?
        (ssl? SecurityProtocol.SSL.name :  SecurityProtocol.PLAINTEXT.name) :
        defined;
    props.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, proto);
  }


  /**
   * Serializes the store into memory, with password used to protect it.
   */
  public byte[] toBytes(KeyStore keystore, String password)
      throws IOException, GeneralSecurityException {
    try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
      keystore.store(bos, password.toCharArray());
      return bos.toByteArray();
    }
  }

  /**
   * Creates a file named env-keystore…jks in the default temp directory; deleteOnExit removes it
   * at normal JVM exit, so the path stays valid for the life of the process.
   */
  private File storeTemp(KeyStore keystore, String password)
      throws IOException, GeneralSecurityException {
    File temp = File.createTempFile("env-keystore", "JKS".toLowerCase());
    temp.deleteOnExit();
    Files.write(temp.toPath(), toBytes(keystore, password));
    return temp;
  }

  /**
   * Already converted to milliseconds by the constructor.
   */
  public long getTimeoutMillis() {
    return timeout;
  }

  /**
   * Builds a fresh immutable copy on each call, with properties first and producerConfig second;
   * buildKeepingLast lets later entries win, so acks=all and retries=0 beat any user values.
   */
  public Map<String, Object> getProducerConfig() {
    return ImmutableMap.<String, Object>builder().putAll(properties).putAll(producerConfig).buildKeepingLast();
  }

  /**
   * Layers properties, consumer overrides, then group.id and an optional auto.offset.reset. For
   * example, a user auto.offset.reset=earliest survives when autoOffset is null but becomes latest
   * when "latest" is passed.
   */
  public Map<String, Object> getConsumerConfig(String groupId, String autoOffset) {
    Map<String, Object> groupConfig = new LinkedHashMap<>();
    groupConfig.put(GROUP_ID_CONFIG, groupId);
    if (autoOffset != null) {
      groupConfig.put(AUTO_OFFSET_RESET_CONFIG, autoOffset);
    }
    return ImmutableMap.<String, Object>builder().putAll(properties).putAll(consumerConfig).putAll(groupConfig).buildKeepingLast();
  }

  /**
   * Sets no group.id. The isolation level is lowercased, so READ_COMMITTED becomes
   * "read_committed", the form the Kafka client accepts.
   */
  public Map<String, Object> getConsumerConfig(long metadataMaxAge, String autoOffset, IsolationLevel isolationLevel) {
    HashMap<String, Object> cfg = new HashMap<>();
    cfg.put(CommonClientConfigs.METADATA_MAX_AGE_CONFIG, metadataMaxAge);
    if (autoOffset != null) {
      cfg.put(AUTO_OFFSET_RESET_CONFIG, autoOffset);
    }
    cfg.put(ISOLATION_LEVEL_CONFIG, isolationLevel.name().toLowerCase());
    return ImmutableMap.<String, Object>builder().putAll(properties).putAll(consumerConfig).putAll(cfg).buildKeepingLast();
  }

  /**
   * Admin clients get only the shared settings, as an unmodifiable view of the live map rather
   * than a copy.
   */
  public Map<String, Object> getAdminConfig() {
    return Collections.unmodifiableMap(properties);
  }
}
