/*
 * Decodes Confluent-framed Avro payloads, using schemas found by id through the connection
 * profile's schema registry. tryFindSchema returns only the schema text. decode parses that text
 * into a Schema, then reads the body after the header. A GenericDatumReader is cached per Schema
 * in a weak-keyed map.
 */
package com.zenrelor.agent.kafka.avro;

import com.google.common.collect.MapMaker;
import com.zenrelor.agent.kafka.KafkaConnectionProfile;

import io.confluent.kafka.schemaregistry.client.SchemaMetadata;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DecoderFactory;

public class KafkaAvroHelper {
    private final KafkaConnectionProfile profile;
    /**
     * MapMaker weak keys compare by identity, so an entry is reused only for the same Schema
     * instance and is dropped once that instance is unreachable.
     */
    private final Map<Schema, DatumReader<?>> readers = new MapMaker().weakKeys().makeMap();

    public KafkaAvroHelper(KafkaConnectionProfile profile) {
        this.profile = profile;
    }

    /**
     * Returns null for non-byte values, for arrays of five bytes or fewer, for a first byte other
     * than zero, and when no metadata is found.
     */
    public String tryFindSchema(Object value) {
        if (value instanceof byte[] bytes) {
            WireMessage m = WireFormat.tryParse(bytes);
            if (m == null) { // no schema id at the beginning
                return null;
            }
            SchemaMetadata meta = fetchSchemaMetadata(m.schemaId);
            return meta == null ? null : meta.getSchema();
        }
        return null;
    }

    public SchemaMetadata fetchSchemaMetadata(int schemaId) {
        return profile.getSchemaRegistry().getById(schemaId);
    }

    /**
     * Throws a RuntimeException for an unknown id; parse and read errors propagate to the caller.
     */
    public Object decode(WireMessage m) throws IOException {
        Schema schema = fetchAndParseSchema(m.schemaId);
        if (schema == null) {
            throw new RuntimeException("Could not find schema with ID " + m.schemaId);
        }
        return decode0(schema, m);
    }

    private Schema fetchAndParseSchema(int schemaId) {
        SchemaMetadata meta = fetchSchemaMetadata(schemaId);
        // A fresh Parser per call avoids the error Avro raises when a named type is defined twice
        // in one parser.
        return meta != null ? new Schema.Parser().parse(meta.getSchema()) : null;
    }

    private Object decode0(Schema schema, WireMessage m) throws IOException {
        Object o;
        switch (schema.getType()) {
            case BYTES:
                // A top-level BYTES schema returns the raw body unchanged. For a body at offset 5
                // of length 3, this copies bytes 5 through 7.
                o = Arrays.copyOfRange(m.buffer, m.offset, m.offset + m.length);
                break;
            case STRING:
                // Avro's generic reader yields Utf8 for strings; toString turns it into a Java
                // String.
                o = readObject(schema, m).toString();
                break;
            default:
                o = readObject(schema, m);
                break;
        }
        return o;
    }

    private Object readObject(Schema schema, WireMessage m) throws IOException {
        DatumReader<?> reader = readers.computeIfAbsent(schema, GenericDatumReader::new);
        // Bounding the decoder to offset and length skips the five-byte header.
        BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(m.buffer, m.offset, m.length, null);
        return reader.read(null, decoder);
    }
}
