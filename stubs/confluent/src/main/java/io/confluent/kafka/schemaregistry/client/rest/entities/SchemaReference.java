/*
 * Stand-in for the Confluent class SchemaReference, which no registry here serves, holding only
 * what the agent calls.
 */
package io.confluent.kafka.schemaregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A schema's import of another registered schema: the import name, and the subject and version
 * it is registered under.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchemaReference {
    /**
     * No equals or hashCode here, so references compare by identity; Confluent's SchemaReference
     * compares name, subject and version.
     */
    private final String name;
    private final String subject;
    private final Integer version;

    public SchemaReference(@JsonProperty("name") String name, @JsonProperty("subject") String subject,
                           @JsonProperty("version") Integer version) {
        this.name = name;
        this.subject = subject;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getSubject() {
        return subject;
    }

    public Integer getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "{name='" + name + "', subject='" + subject + "', version=" + version + "}";
    }
}
