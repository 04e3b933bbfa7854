/*
 * Extends the registry client's SchemaMetadata with the subject the schema belongs to. Jackson
 * serializes it with snake_case names, so schemaType appears as schema_type.
 */
package com.zenrelor.agent.kafka;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.confluent.kafka.schemaregistry.client.SchemaMetadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * SchemaMetadata that additionally carries the schema subject.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ZenrelorSchemaMetadata extends SchemaMetadata {

    /**
     * Nullable, as the constructor annotation allows; toString then prints subject='null'.
     */
    private final String subject;

    public ZenrelorSchemaMetadata(
        @Nullable String subject,
        int id,
        int version,
        String schemaType,
        List<SchemaReference> references,
        String schema) {
        // The id, version, type, references and schema are stored by SchemaMetadata itself.
        super(id, version, schemaType, references, schema);
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    @Override
    public String toString() {
        // References are joined with commas inside brackets, so two references print as [a,b] and
        // none as [].
        return "ZenrelorSchemaMetadata{subject='" + subject + "',id=" + getId() + ",version=" + getVersion() + ",schema='" + getSchema() + "',schemaType=" + getSchemaType() + ",references=" + getReferences().stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]")) + "}";
    }
}
