/*
 * Stand-in for the Confluent class AbstractKafkaSchemaSerDeConfig, which no registry here serves,
 * holding only what the agent calls.
 */
package io.confluent.kafka.serializers;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.types.Password;

/**
 * The registry settings read from the client properties; keys it does not define are left alone.
 */
public class AbstractKafkaSchemaSerDeConfig extends AbstractConfig {
    public static final String SCHEMA_REGISTRY_URL_CONFIG = "schema.registry.url";
    public static final String MAX_SCHEMAS_PER_SUBJECT_CONFIG = "max.schemas.per.subject";
    public static final String USER_INFO_CONFIG = "basic.auth.user.info";

    public AbstractKafkaSchemaSerDeConfig(ConfigDef config, Map<?, ?> props) {
        // Passing doLog false means the values are never logged; Confluent's two-argument
        // constructor lets AbstractConfig log them.
        super(config, props, false);
    }

    public static ConfigDef baseConfigDef() {
        // Defines three keys only; Confluent's base definition holds many more.
        return new ConfigDef()
            .define(SCHEMA_REGISTRY_URL_CONFIG, ConfigDef.Type.LIST, ConfigDef.Importance.HIGH,
                "Comma-separated URLs of the schema registry")
            .define(MAX_SCHEMAS_PER_SUBJECT_CONFIG, ConfigDef.Type.INT, 1000, ConfigDef.Importance.LOW,
                "How many schema ids of one subject the client keeps")
            .define(USER_INFO_CONFIG, ConfigDef.Type.PASSWORD, "", ConfigDef.Importance.MEDIUM,
                "user:password for HTTP basic authentication at the registry");
    }

    public List<String> getSchemaRegistryUrls() {
        return getList(SCHEMA_REGISTRY_URL_CONFIG);
    }

    public int getMaxSchemasPerSubject() {
        return getInt(MAX_SCHEMAS_PER_SUBJECT_CONFIG);
    }

    /**
     * The headers sent with every registry call: basic authentication when user info is set.
     */
    public Map<String, String> requestHeaders() {
        Password userInfo = getPassword(USER_INFO_CONFIG);
        if (userInfo == null || userInfo.value().isEmpty()) {
            return Map.of();
        }
        return Map.of("Authorization",
            "Basic " + Base64.getEncoder().encodeToString(userInfo.value().getBytes(StandardCharsets.UTF_8)));
    }
}
