/*
 * Stand-in for the Confluent class ProtobufSchemaProvider, which no registry here serves, holding
 * only what the agent calls.
 */
package io.confluent.kafka.schemaregistry.protobuf;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.List;
import java.util.Optional;

/**
 * Parses Protobuf (.proto) texts; a text that does not parse throws with the parser's message.
 */
public class ProtobufSchemaProvider implements SchemaProvider {

    @Override
    public String schemaType() {
        return ProtobufSchema.PROTOBUF;
    }

    @Override
    public Optional<ParsedSchema> parseSchema(String schemaString, List<SchemaReference> references) {
        // Failed parses throw here; Confluent's provider catches them and returns an empty
        // Optional.
        return Optional.of(new ProtobufSchema(schemaString, references));
    }
}
