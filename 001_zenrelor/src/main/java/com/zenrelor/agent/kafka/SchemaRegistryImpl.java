/*
 * Adapts ZenrelorSchemaRegistryClient to the SchemaRegistry interface, passing results through
 * unchanged and turning the client's checked exceptions into Kafka's unchecked ones. I/O failures
 * become SerializationException. Registry REST errors go through toKafkaException, which picks the
 * exception type from the HTTP status class.
 */
package com.zenrelor.agent.kafka;

import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.errors.InvalidConfigurationException;
import org.apache.kafka.common.errors.SerializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaRegistryImpl implements SchemaRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(SchemaRegistryImpl.class);

    private final ZenrelorSchemaRegistryClient client;

    /**
     * The client is held as given, and every call goes straight to it with no caching in between.
     */
    public SchemaRegistryImpl(ZenrelorSchemaRegistryClient client) {
        this.client = client;
    }

    @Override
    public List<ZenrelorSchemaMetadata> all() {
        try {
            List<ZenrelorSchemaMetadata> metas = client.getAllMetadata("", false, true);
            // The guard keeps the per-schema subject/id list from being built unless trace logging
            // is on.
            if (LOG.isTraceEnabled()) {
                LOG.trace("all() -> {} schema(s): {}",
                    metas.size(),
                    metas.stream()
                            .map(m -> Map.of("subject", m.getSubject(), "id", m.getId()))
                    .collect(Collectors.toList()));
            }
            return metas;
        } catch (IOException e) {
            // The checked IOException is wrapped so callers only deal with KafkaException
            // subtypes.
            throw new SerializationException("Error retrieving schemas", e);
        } catch (RestClientException e) {
            throw toKafkaException(e, "Error retrieving schemas");
        }
    }

    @Override
    public ZenrelorSchemaMetadata getById(int id) {
        try {
            ZenrelorSchemaMetadata meta = client.getSchemaMetadataById(id);
            if (LOG.isTraceEnabled()) {
                LOG.trace("getById({}) -> {}",id, meta);
            }
            return meta;
        } catch (IOException e) {
            throw new SerializationException("Error retrieving schema version for id " + id, e);
        } catch (RestClientException e) {
            throw toKafkaException(e, "Error retrieving schema version for id " + id);
        }
    }

    /**
     * Server-side (5xx) registry errors are reported as configuration problems, others as serialization errors.
     */
    protected static KafkaException toKafkaException(RestClientException e, String errorMessage) {
        // Integer division gives the status class. For 503 / 100 = 5 the result is
        // InvalidConfigurationException, and for 404 / 100 = 4 it is SerializationException.
        if (e.getErrorCode() / 100 == 5) {
            // This branch keeps the registry's own message and drops the caller's errorMessage,
            // including any schema id it named.
            return new InvalidConfigurationException(e.getMessage(), e);
        } else {
            return new SerializationException(errorMessage, e);
        }
    }
}
