/*
 * Stand-in for the Confluent class ParsedSchema, which no registry here serves, holding only what
 * the agent calls.
 */
package io.confluent.kafka.schemaregistry;

import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.List;

/**
 * A schema text parsed by its provider.
 */
public interface ParsedSchema {

    /** "AVRO" or "PROTOBUF". */
    String schemaType();

    /** The normalized text of the schema. */
    String canonicalString();

    /** Other registered schemas this one names. */
    List<SchemaReference> references();
}
