/*
 * Stand-in for the schema registry client and serializers, which no registry here serves.
 * Written from the agent's calls; it talks to a schema registry over its REST API.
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
