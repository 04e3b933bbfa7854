/*
 * Stand-in for the Confluent class SchemaRegistryClient, which no registry here serves, holding
 * only what the agent calls.
 */
package io.confluent.kafka.schemaregistry.client;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;

/**
 * What the serializers ask of a registry.
 */
public interface SchemaRegistryClient {

    ParsedSchema getSchemaById(int id) throws IOException, RestClientException;

    /**
     * Registers the schema under the subject, or finds it there if it is already registered,
     * and returns its id.
     */
    int register(String subject, ParsedSchema schema) throws IOException, RestClientException;

    /**
     * The id of a schema already registered under the subject.
     */
    int getId(String subject, ParsedSchema schema) throws IOException, RestClientException;
}
