/*
 * Stand-in for the Confluent class KafkaProtobufSerializer, which no registry here serves, holding
 * only what the agent calls.
 */
package io.confluent.kafka.serializers.protobuf;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Writes a message in the registry wire format: magic byte 0, the schema id as a big-endian
 * 4-byte int, the message's index path in its .proto file (zigzag varints: the count, then each
 * index; the first top-level message is the single 0), then the protobuf payload.
 * The id is the message's schema under the subject "topic-key" or "topic-value": registered
 * there when auto.register.schemas is set, looked up there otherwise. The schema text is the one
 * fetched through getSchemaById whose descriptors built the message.
 */
public class KafkaProtobufSerializer<T extends Message> implements Serializer<T> {
    private final SchemaRegistryClient client;
    private final Map<Descriptors.FileDescriptor, ProtobufSchema> schemasByFile =
        Collections.synchronizedMap(new WeakHashMap<>());
    private boolean isKey;
    private boolean autoRegisterSchema = true;

    public KafkaProtobufSerializer(SchemaRegistryClient client) {
        this.client = client;
    }

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
        this.isKey = isKey;
        this.autoRegisterSchema = new KafkaProtobufSerializerConfig(configs).autoRegisterSchema();
    }

    public ParsedSchema getSchemaById(int id) throws IOException, RestClientException {
        ParsedSchema schema = client.getSchemaById(id);
        if (schema instanceof ProtobufSchema protobuf) {
            schemasByFile.put(protobuf.toDescriptor().getFile(), protobuf);
        }
        return schema;
    }

    @Override
    public byte[] serialize(String topic, T record) {
        if (record == null) {
            return null;
        }
        Descriptors.Descriptor descriptor = record.getDescriptorForType();
        // Only schemas fetched through getSchemaById are known, so other messages fail here;
        // Confluent's serializer builds the schema from the descriptor itself.
        ProtobufSchema schema = schemasByFile.get(descriptor.getFile());
        if (schema == null) {
            throw new SerializationException("No registry schema known for message " + descriptor.getFullName());
        }
        // The subject is always topic-key or topic-value; Confluent's serializer picks it with a
        // configurable subject name strategy.
        String subject = topic + (isKey ? "-key" : "-value");
        int id;
        try {
            id = autoRegisterSchema ? client.register(subject, schema) : client.getId(subject, schema);
        } catch (IOException | RestClientException e) {
            throw new SerializationException((autoRegisterSchema ? "Error registering" : "Error retrieving")
                + " Protobuf schema: " + e.getMessage(), e);
        }
        List<Integer> indexes = new ArrayList<>();
        for (Descriptors.Descriptor d = descriptor; d != null; d = d.getContainingType()) {
            indexes.add(0, d.getIndex());
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(ByteBuffer.allocate(5).put((byte) 0).putInt(id).array());
            CodedOutputStream coded = CodedOutputStream.newInstance(out);
            if (indexes.equals(List.of(0))) {
                coded.writeSInt32NoTag(0);
            } else {
                coded.writeSInt32NoTag(indexes.size());
                for (int index : indexes) {
                    coded.writeSInt32NoTag(index);
                }
            }
            record.writeTo(coded);
            coded.flush();
            return out.toByteArray();
        } catch (IOException e) {
            throw new SerializationException("Error serializing Protobuf message", e);
        }
    }
}
