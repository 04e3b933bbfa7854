/*
 * Wraps Confluent's KafkaProtobufDeserializer so that Kafka record bytes come out as a compact
 * JSON string. The schema registry client and configs are supplied once at construction.
 * deserialize decodes with the wrapped deserializer, then prints the message with a shared
 * JsonFormat printer. close releases the wrapped deserializer.
 */
package com.zenrelor.agent.kafka.protobuf;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.protobuf.KafkaProtobufDeserializer;

import java.io.Closeable;
import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;

public class ZenrelorProtobufDeserializer implements Closeable {
    private final KafkaProtobufDeserializer<Message> protobufDeserializer;
    /**
     * The printer strips whitespace, still prints fields that hold default values, and keeps the
     * .proto field names instead of lowerCamelCase.
     */
    private final JsonFormat.Printer protobufJsonPrinter = JsonFormat.printer()
            .omittingInsignificantWhitespace()
            .includingDefaultValueFields()
            .preservingProtoFieldNames();

    public ZenrelorProtobufDeserializer(SchemaRegistryClient schemaRegistry, Map<String, ?> configs, boolean isKey) {
        // configure must run before first use; isKey chooses key or value deserializer settings.
        this.protobufDeserializer = new KafkaProtobufDeserializer<>(schemaRegistry);
        this.protobufDeserializer.configure(configs, isKey);
    }

    public String deserialize(String topic, byte[] data) {
        Message message = protobufDeserializer.deserialize(topic, data);
        try {
            return protobufJsonPrinter.print(message);
        } catch (InvalidProtocolBufferException e) {
            // The checked exception is wrapped in Kafka's unchecked SerializationException, so
            // deserialize declares no checked exceptions.
            throw new SerializationException(e);
        }
    }

    @Override
    public void close() {
        this.protobufDeserializer.close();
    }
}
