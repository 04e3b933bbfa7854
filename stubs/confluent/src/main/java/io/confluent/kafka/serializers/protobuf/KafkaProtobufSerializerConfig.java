/*
 * Stand-in for the Confluent class KafkaProtobufSerializerConfig, which no registry here serves,
 * holding only what the agent calls.
 */
package io.confluent.kafka.serializers.protobuf;

import io.confluent.kafka.serializers.AbstractKafkaSchemaSerDeConfig;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

/**
 * The serializer's settings: the registry settings plus auto.register.schemas (default true).
 */
public class KafkaProtobufSerializerConfig extends AbstractKafkaSchemaSerDeConfig {
    public static final String AUTO_REGISTER_SCHEMAS = "auto.register.schemas";

    public KafkaProtobufSerializerConfig(Map<?, ?> props) {
        super(baseConfigDef().define(AUTO_REGISTER_SCHEMAS, ConfigDef.Type.BOOLEAN, true, ConfigDef.Importance.MEDIUM,
            "Register the schema of a message under its subject if it is not registered yet"), props);
    }

    public boolean autoRegisterSchema() {
        return getBoolean(AUTO_REGISTER_SCHEMAS);
    }
}
