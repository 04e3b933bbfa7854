/*
 * Mutable JSON body for one directory object, filled by Jackson through the setters and read back
 * through the getters. Nothing here checks the values, so a key missing from the JSON leaves its
 * field null.
 */
package com.zenrelor.agent.ldap;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

/**
 * An object to add or update. Snake case maps distinguishedName to distinguished_name. Attribute
 * values are single values or collections for multi-valued attributes.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class Entry {
    private String distinguishedName;
    /**
     * Keyed by attribute name. Each value is whatever Jackson built from the JSON: an array
     * arrives as a collection and a plain string as a single value.
     */
    private Map<String, Object> attributes;

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        return "Entry{distinguishedName=" + distinguishedName + ", attributes=" + attributes + "}";
    }
}
