/*
 * Stand-in for the Confluent class AvroSchema, which no registry here serves, holding only what the
 * agent calls.
 */
package io.confluent.kafka.schemaregistry.avro;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.List;

import org.apache.avro.Schema;

/**
 * An Avro schema parsed by Apache Avro; its canonical string is Avro's own JSON rendering.
 */
public class AvroSchema implements ParsedSchema {
    private final Schema schema;
    private final List<SchemaReference> references;

    public AvroSchema(String schemaString, List<SchemaReference> references) {
        // The text is parsed alone and the references are unused. Confluent's AvroSchema first
        // parses the resolved referenced schemas, so names from them resolve.
        this.schema = new Schema.Parser().parse(schemaString);
        this.references = references == null ? List.of() : List.copyOf(references);
    }

    @Override
    public String schemaType() {
        return AvroSchemaProvider.AVRO;
    }

    @Override
    public String canonicalString() {
        return schema.toString();
    }

    @Override
    public List<SchemaReference> references() {
        return references;
    }
}
