/*
 * Stand-in for the Confluent class Schema, which no registry here serves, holding only what the
 * agent calls.
 */
package io.confluent.kafka.schemaregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A schema as the registry's REST API reads and writes it. The registry leaves schemaType out for
 * Avro, so a missing type reads as "AVRO".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Schema {
    /**
     * Schema has no equals or hashCode here, so instances compare by identity; Confluent's Schema
     * compares its fields.
     */
    private final String subject;
    private final Integer version;
    private final Integer id;
    private final String schemaType;
    private final List<SchemaReference> references;
    private final String schema;

    public Schema(@JsonProperty("subject") String subject, @JsonProperty("version") Integer version,
                  @JsonProperty("id") Integer id, @JsonProperty("schemaType") String schemaType,
                  @JsonProperty("references") List<SchemaReference> references,
                  @JsonProperty("schema") String schema) {
        this.subject = subject;
        this.version = version;
        this.id = id;
        this.schemaType = schemaType == null ? "AVRO" : schemaType;
        this.references = references == null ? List.of() : references;
        this.schema = schema;
    }

    public String getSubject() {
        return subject;
    }

    public Integer getVersion() {
        return version;
    }

    public Integer getId() {
        return id;
    }

    public String getSchemaType() {
        return schemaType;
    }

    public List<SchemaReference> getReferences() {
        return references;
    }

    public String getSchema() {
        return schema;
    }
}
