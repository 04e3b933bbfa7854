/*
 * Stand-in for the schema registry client and serializers, which no registry here serves.
 * Written from the agent's calls; it talks to a schema registry over its REST API.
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
        this.schema = new Schema.Parser().parse(schemaString);
        this.references = references == null ? List.of() : List.copyOf(references);
    }

    public Schema rawSchema() {
        return schema;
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
