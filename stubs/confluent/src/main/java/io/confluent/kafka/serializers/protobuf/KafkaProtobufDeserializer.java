/*
 * Stand-in for the Confluent class KafkaProtobufDeserializer, which no registry here serves,
 * holding only what the agent calls.
 */
package io.confluent.kafka.serializers.protobuf;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * Reads the registry wire format that KafkaProtobufSerializer writes into a DynamicMessage of the
 * schema the id names, picking the message by its index path.
 */
public class KafkaProtobufDeserializer<T extends Message> implements Deserializer<T> {
    private final SchemaRegistryClient client;

    public KafkaProtobufDeserializer(SchemaRegistryClient client) {
        this.client = client;
    }

    public ParsedSchema getSchemaById(int id) throws IOException, RestClientException {
        return client.getSchemaById(id);
    }

    /**
     * configure is not overridden, so specific type settings are ignored and the result is always
     * a DynamicMessage; Confluent's deserializer honors them.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T deserialize(String topic, byte[] data) {
        if (data == null) {
            return null;
        }
        if (data.length < 5 || data[0] != 0) {
            throw new SerializationException("Not in the schema registry wire format");
        }
        int id = ByteBuffer.wrap(data, 1, 4).getInt();
        try {
            if (!(getSchemaById(id) instanceof ProtobufSchema schema)) {
                throw new SerializationException("Schema with id " + id + " is not a Protobuf schema");
            }
            CodedInputStream in = CodedInputStream.newInstance(data, 5, data.length - 5);
            int count = in.readSInt32();
            Descriptors.Descriptor descriptor = count == 0 ? schema.toDescriptor()
                : schema.toDescriptor().getFile().getMessageTypes().get(in.readSInt32());
            for (int i = 1; i < count; i++) {
                descriptor = descriptor.getNestedTypes().get(in.readSInt32());
            }
            return (T) DynamicMessage.parseFrom(descriptor, in);
        } catch (IOException | RestClientException | IndexOutOfBoundsException e) {
            throw new SerializationException("Error deserializing Protobuf message for id " + id, e);
        }
    }
}
