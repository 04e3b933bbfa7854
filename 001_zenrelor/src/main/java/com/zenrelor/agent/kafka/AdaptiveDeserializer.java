/*
 * Turns Kafka record bytes into a Java value chosen by their framing. Bytes in the schema registry
 * wire format whose schema is Protobuf become a JSON string, other registry-framed bytes are
 * returned unchanged, and anything else is decoded as UTF-8 text. configure must run first, since
 * it builds the Confluent Protobuf deserializer from a client supplier given in the configs.
 * deserialize then uses that deserializer both to look up schemas by id and to decode Protobuf
 * payloads.
 */
package com.zenrelor.agent.kafka;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.zenrelor.agent.kafka.avro.WireFormat;
import com.zenrelor.agent.kafka.avro.WireMessage;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.protobuf.KafkaProtobufDeserializer;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Deserializes Protobuf messages registered in the schema registry to JSON strings,
 * other schema registry messages to raw bytes and everything else to plain strings.
 */
public class AdaptiveDeserializer implements Deserializer<Object> {
    private static final Logger LOG = LoggerFactory.getLogger(AdaptiveDeserializer.class);

    /**
     * Volatile so that a deserializer assigned by configure is seen by threads that later call
     * deserialize.
     */
    private volatile KafkaProtobufDeserializer<Message> protobufDeserializer;
    /**
     * Prints compact JSON, includes fields that hold default values, and keeps field names as
     * written in the .proto file.
     */
    private final JsonFormat.Printer protobufJsonPrinter = JsonFormat.printer()
            .omittingInsignificantWhitespace()
            .includingDefaultValueFields()
            .preservingProtoFieldNames();

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void configure(Map<String, ?> configs, boolean isKey) {
        Supplier<? extends SchemaRegistryClient> clientSupplier = (Supplier) configs.get("schema.registry.supplier");
        Assert.notNull(clientSupplier,
                "schema.registry.supplier should be specified for " + AdaptiveDeserializer.class.getName());

        protobufDeserializer = new KafkaProtobufDeserializer<>(clientSupplier.get());
        protobufDeserializer.configure(configs, isKey);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object deserialize(String topic, byte[] data) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Deserialized {} byte(s) from topic '{}'", data == null ? 0 : data.length, topic);
        }
        if (data == null) {
            return null;
        }

        // A null result means the bytes are not registry-framed, which routes them to the
        // plain-string branch below.
        WireMessage wireMessage = WireFormat.tryParse(data);
        if (wireMessage != null) {
            ParsedSchema parsedSchema;
            try {
                parsedSchema = protobufDeserializer.getSchemaById(wireMessage.schemaId);
            }
            catch (Exception e) {
                throw new SerializationException("Error retrieving schema with id=" + wireMessage.schemaId, e);
            }

            // The whole framed array, header included, is passed to the Protobuf deserializer,
            // which reads the schema id from it again.
            return "PROTOBUF".equals(parsedSchema.schemaType()) ? deserializeProtobuf(topic, data) : data;
        }

        // data not in the schema registry wire format is represented as a plain String
        return new String(data, StandardCharsets.UTF_8);
    }

    private String deserializeProtobuf(String topic, byte[] data) {
        Message message = protobufDeserializer.deserialize(topic, data);
        try {
            return protobufJsonPrinter.print(message);
        }
        catch (InvalidProtocolBufferException e) {
            throw new SerializationException(e);
        }
    }
}
