/*
 * Turns outgoing record values into bytes according to their Java type. Byte arrays pass through
 * and strings are encoded as UTF-8. KafkaProtobufMessage values carry a schema id plus JSON, which
 * is parsed against that Protobuf schema and written with the Confluent Protobuf serializer.
 * configure must run before serialize, since it builds that serializer from the supplier under
 * schema.registry.supplier and records whether schemas may be auto-registered, a flag used only to
 * word one error message.
 */
package com.zenrelor.agent.kafka;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema;
import io.confluent.kafka.serializers.protobuf.KafkaProtobufSerializer;
import io.confluent.kafka.serializers.protobuf.KafkaProtobufSerializerConfig;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class AdaptiveSerializer implements Serializer<Object> {
    private static final Logger LOG = LoggerFactory.getLogger(AdaptiveSerializer.class);

    private KafkaProtobufSerializer<Message> protobufSerializer;
    // auto.register.schemas - if false, only pre-registered schema are allowed
    private boolean autoRegisterSchemas;

    /**
     * Unknown JSON fields are skipped instead of failing the parse, so JSON with extra keys still
     * maps onto the schema.
     */
    private final JsonFormat.Parser protobufJsonParser = JsonFormat.parser()
            .ignoringUnknownFields();

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void configure(Map<String, ?> configs, boolean isKey) {
        Supplier<? extends SchemaRegistryClient> clientSupplier = (Supplier) configs.get("schema.registry.supplier");
        Assert.notNull(clientSupplier,
                "schema.registry.supplier should be specified for " + AdaptiveDeserializer.class.getName());

        protobufSerializer = new KafkaProtobufSerializer<>(clientSupplier.get());
        protobufSerializer.configure(configs, isKey);

        KafkaProtobufSerializerConfig config = new KafkaProtobufSerializerConfig((Map) configs);
        autoRegisterSchemas = config.autoRegisterSchema();
    }

    @Override
    public byte[] serialize(String topic, Object data) {
        byte[] serialized;
        if (data == null) {
            serialized = null;
        }
        else if (data instanceof byte[]) {
            // Byte arrays are sent exactly as given, with no schema framing added.
            serialized = (byte[]) data;
        }
        else if (data instanceof String) {
            serialized = ((String) data).getBytes(StandardCharsets.UTF_8);
        }
        else if (data instanceof KafkaProtobufMessage) {
            KafkaProtobufMessage message = (KafkaProtobufMessage) data;
            ParsedSchema parsedSchema;
            try {
                parsedSchema = protobufSerializer.getSchemaById(message.schemaId());
            }
            catch (Exception e) {
                throw new SerializationException("Error retrieving schema with id=" + message.schemaId(), e);
            }

            // Only Protobuf schemas are accepted, because serializeProtobuf casts to
            // ProtobufSchema and builds the message from its descriptor.
            if (!"PROTOBUF".equals(parsedSchema.schemaType()) ) {
                throw new SerializationException("Expected PROTOBUF schema type for id=" + message.schemaId() + " but got " + parsedSchema.schemaType());
            }
            serialized = serializeProtobuf(topic, message.json(), (ProtobufSchema) parsedSchema);
        }
        else {
            // Any other value type, such as boxed numbers or arbitrary objects, is rejected.
            throw new UnsupportedOperationException("Unsupported data class " + data.getClass());
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("serialized {} byte(s) to topic '{}'", serialized == null ? 0 : serialized.length, topic);
        }
        return serialized;
    }

    private byte[] serializeProtobuf(String topic, String json, ProtobufSchema schema) {
        // The message type comes from the registry schema's descriptor, so the JSON is checked
        // against that schema at run time without generated classes.
        DynamicMessage.Builder structBuilder = DynamicMessage.newBuilder(schema.toDescriptor());
        try {
            protobufJsonParser.merge(json, structBuilder);
        }
        catch (InvalidProtocolBufferException e) {
            throw new SerializationException(e);
        }
        try {
            return protobufSerializer.serialize(topic, structBuilder.build());
        }
        catch (SerializationException e) {
            String prefix = "Error retrieving Protobuf schema";
            // When auto-registration is off, a schema lookup failure is rethrown with a hint about
            // canonical form. The substring drops the prefix and the two characters after it, so
            // "Error retrieving Protobuf schema: detail" keeps "detail".
            if (e.getMessage().startsWith(prefix) && ! this.autoRegisterSchemas) {
                throw new SerializationException(prefix + ". Probably the retrieved schema is not in canonical form " +
                        "(you can try setting auto.register.schemas to true):\n" + e.getMessage().substring(prefix.length() + 2), e);
            }
            // re-throw original exception if unknown
            throw e;
        }
    }
}
