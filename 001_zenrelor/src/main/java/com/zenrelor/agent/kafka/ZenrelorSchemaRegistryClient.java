/*
 * Wraps the Confluent cached schema registry client and adds two lookups that return
 * ZenrelorSchemaMetadata: listing schemas by subject prefix, and fetching one schema by id. The
 * factory builds the client from serializer-style properties and registers Avro and Protobuf
 * providers. Listing goes straight to the kept RestService, while id lookups use the inherited
 * cached getSchemaById. Listed entries are limited to AVRO and PROTOBUF, and only the Avro ones
 * are parsed.
 */
package com.zenrelor.agent.kafka;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.avro.AvroSchemaProvider;
import io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchemaProvider;
import io.confluent.kafka.serializers.AbstractKafkaSchemaSerDeConfig;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZenrelorSchemaRegistryClient extends CachedSchemaRegistryClient {

    private static final Logger LOG = LoggerFactory.getLogger(ZenrelorSchemaRegistryClient.class);

    private final RestService restService;

    /**
     * The constructor is private, so this factory is the only way to build the client; the
     * properties are validated against the base serde config definition.
     */
    public static ZenrelorSchemaRegistryClient create(Map<String, Object> props) {
        AbstractKafkaSchemaSerDeConfig config =
            new AbstractKafkaSchemaSerDeConfig(AbstractKafkaSchemaSerDeConfig.baseConfigDef(), props);

        return new ZenrelorSchemaRegistryClient(
            new RestService(config.getSchemaRegistryUrls()),
            config.getMaxSchemasPerSubject(),
            List.of(new AvroSchemaProvider(), new ProtobufSchemaProvider()),
            config.originalsWithPrefix(""),
            config.requestHeaders()
        );
    }

    private ZenrelorSchemaRegistryClient(
        RestService rest,
        int maxSchemasPerSubject,
        List<SchemaProvider> supportedSchemaProviders,
        Map<String, Object> originalsWithPrefix,
        Map<String, String> requestHeaders
    ) {
        super(rest, maxSchemasPerSubject, supportedSchemaProviders, originalsWithPrefix, requestHeaders);
        // Held so getAllMetadata can call the REST listing endpoint directly, bypassing the
        // parent's caches.
        this.restService = rest;
    }

    /**
     * Makes one REST call, then filters and maps in the response order. REST and IO failures
     * propagate, but parse failures only drop entries. Protobuf entries come back with a null
     * schema string and empty references.
     */
    public List<ZenrelorSchemaMetadata> getAllMetadata(
        String subjectPrefix,
        boolean lookupDeletedSchema,
        boolean latestOnly
    ) throws IOException, RestClientException {
        List<Schema> restSchemas = restService.getSchemas(subjectPrefix, lookupDeletedSchema, latestOnly);

        return restSchemas
            .stream()
            .filter(this::isSupportedSchema)
            .map(this::maybeParseToSchemaMetadata)
            .flatMap(Optional::stream)
            .collect(Collectors.toList());
    }

    private boolean isSupportedSchema(Schema restSchema) {
        // The constant is on the left, so a null schema type counts as unsupported rather than
        // throwing.
        return "AVRO".equals(restSchema.getSchemaType()) || "PROTOBUF".equals(restSchema.getSchemaType());
    }

    public ZenrelorSchemaMetadata getSchemaMetadataById(int id) throws IOException, RestClientException {
        ParsedSchema schema = getSchemaById(id);
        // A lookup by id gives no subject or version, so these are set to null and 0.
        return schema == null ? null : toMetadata(null, id, 0, schema);
    }

    private Optional<ZenrelorSchemaMetadata> maybeParseToSchemaMetadata(Schema restSchema) {
        // only AVRO schemas are parsed; other types keep basic metadata without a schema string
        if (!"AVRO".equals(restSchema.getSchemaType())) {
            return Optional.of(toMetadata(restSchema));
        }

        // schemas that fail to parse are logged and skipped
        try {
            // Uses the inherited parseSchema; an empty Optional drops the entry without logging.
            // Kept entries carry the canonical string rather than the raw text.
            return parseSchema(restSchema.getSchemaType(), restSchema.getSchema(), restSchema.getReferences())
                .map(parsed -> toMetadata(
                    restSchema.getSubject(), restSchema.getId(), restSchema.getVersion(), parsed
                ));
        } catch (Exception e) {
            // Catching here keeps one bad schema from aborting the whole listing.
            LOG.error(
                "Error parsing schema id={}, subject={}, version={}",
                restSchema.getId(),
                restSchema.getSubject(),
                restSchema.getVersion(),
                e
            );
            return Optional.empty();
        }
    }

    private ZenrelorSchemaMetadata toMetadata(String subject, int id, int version, ParsedSchema schema) {
        return new ZenrelorSchemaMetadata(subject, id, version, schema.schemaType(),
            schema.references(), schema.canonicalString());
    }

    /**
     * Builds metadata without parsing: the schema string is null and references are empty, even if
     * the REST entry had some.
     */
    private ZenrelorSchemaMetadata toMetadata(Schema restSchema) {
        return new ZenrelorSchemaMetadata(
            restSchema.getSubject(), restSchema.getId(), restSchema.getVersion(), restSchema.getSchemaType(),
            List.of(), null);
    }
}
