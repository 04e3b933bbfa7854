/*
 * Stand-in for the Confluent class CachedSchemaRegistryClient, which no registry here serves,
 * holding only what the agent calls. It talks to a schema registry over its REST API.
 */
package io.confluent.kafka.schemaregistry.client;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry client that keeps every schema it fetched by id, and every id it learned per subject,
 * so each is asked of the registry once. A subject keeps at most cacheCapacity ids.
 */
public class CachedSchemaRegistryClient implements SchemaRegistryClient {
    private final RestService restService;
    private final int cacheCapacity;
    private final Map<String, SchemaProvider> providers = new ConcurrentHashMap<>();
    private final Map<Integer, ParsedSchema> schemasById = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Integer>> idsBySubject = new ConcurrentHashMap<>();

    /**
     * The request headers go with every call to the registry.
     */
    public CachedSchemaRegistryClient(RestService restService, int cacheCapacity, List<SchemaProvider> providers,
                                      Map<String, ?> originals, Map<String, String> httpHeaders) {
        // The originals map is never read; Confluent's client hands such configs on to its REST
        // service and providers, for example for SSL and authentication settings.
        this.restService = restService;
        this.cacheCapacity = cacheCapacity;
        // A null list throws NullPointerException and an empty one leaves no provider, so
        // getSchemaById then always throws IOException; Confluent's client falls back to an Avro
        // provider when given none.
        providers.forEach(p -> this.providers.put(p.schemaType(), p));
        if (httpHeaders != null) {
            restService.setHttpHeaders(httpHeaders);
        }
    }

    /**
     * Empty when no provider is registered for the type; a text that does not parse throws. A null type
     * is Avro.
     */
    public Optional<ParsedSchema> parseSchema(String schemaType, String schemaString, List<SchemaReference> references) {
        SchemaProvider provider = providers.get(schemaType == null ? "AVRO" : schemaType);
        return provider == null ? Optional.empty() : provider.parseSchema(schemaString, references);
    }

    @Override
    public ParsedSchema getSchemaById(int id) throws IOException, RestClientException {
        ParsedSchema cached = schemasById.get(id);
        if (cached != null) {
            return cached;
        }
        Schema rest = restService.getId(id);
        ParsedSchema parsed = parseSchema(rest.getSchemaType(), rest.getSchema(), rest.getReferences())
            .orElseThrow(() -> new IOException("No provider for " + rest.getSchemaType() + " schema with id " + id));
        ParsedSchema raced = schemasById.putIfAbsent(id, parsed);
        return raced == null ? parsed : raced;
    }

    @Override
    public int register(String subject, ParsedSchema schema) throws IOException, RestClientException {
        Integer cached = cachedId(subject, schema);
        return cached != null ? cached : remember(subject, schema, restService.registerSchema(toRest(schema), subject));
    }

    @Override
    public int getId(String subject, ParsedSchema schema) throws IOException, RestClientException {
        Integer cached = cachedId(subject, schema);
        return cached != null ? cached : remember(subject, schema, restService.lookUpSubjectVersion(toRest(schema), subject).getId());
    }

    private Integer cachedId(String subject, ParsedSchema schema) {
        return idsBySubject.getOrDefault(subject, Map.of()).get(schema.canonicalString());
    }

    private int remember(String subject, ParsedSchema schema, int id) {
        Map<String, Integer> ids = idsBySubject.computeIfAbsent(subject, s -> new ConcurrentHashMap<>());
        if (ids.size() < cacheCapacity) {
            ids.put(schema.canonicalString(), id);
        }
        schemasById.putIfAbsent(id, schema);
        return id;
    }

    private static Schema toRest(ParsedSchema schema) {
        return new Schema(null, null, null, schema.schemaType(), schema.references(), schema.canonicalString());
    }
}
