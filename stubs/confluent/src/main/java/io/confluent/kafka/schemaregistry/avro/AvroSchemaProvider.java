/*
 * Stand-in for the Confluent class AvroSchemaProvider, which no registry here serves, holding only
 * what the agent calls.
 */
package io.confluent.kafka.schemaregistry.avro;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.List;
import java.util.Optional;

/**
 * Parses Avro texts; a text that does not parse throws with the parser's message.
 */
public class AvroSchemaProvider implements SchemaProvider {
    public static final String AVRO = "AVRO";

    @Override
    public String schemaType() {
        return AVRO;
    }

    @Override
    public Optional<ParsedSchema> parseSchema(String schemaString, List<SchemaReference> references) {
        // A text that fails to parse throws here; Confluent's provider catches that and returns an
        // empty Optional.
        return Optional.of(new AvroSchema(schemaString, references));
    }
}
