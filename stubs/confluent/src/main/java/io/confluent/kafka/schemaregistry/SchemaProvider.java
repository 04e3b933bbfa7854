/*
 * Stand-in for the Confluent class SchemaProvider, which no registry here serves, holding only what
 * the agent calls.
 */
package io.confluent.kafka.schemaregistry;

import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.List;
import java.util.Optional;

/**
 * Parses the schema texts of one schema type.
 */
public interface SchemaProvider {

    String schemaType();

    /**
     * Throws when the text does not parse.
     */
    Optional<ParsedSchema> parseSchema(String schemaString, List<SchemaReference> references);
}
