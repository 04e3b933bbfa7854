/*
 * Gathers the required and optional attributes of one or more object classes, then flattens them
 * into one list. For equal properties, addMust and addMay keep the two sets apart, with must
 * winning whichever is called first. Call compact after the last add: it appends the optional
 * properties as not required, then the required ones, and a second call appends them again.
 */
package com.zenrelor.agent.ldap;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.util.Assert;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class LdapSchema {
  private final List<String> objectClass;
  private final List<LdapSchemaProperty> properties = new ArrayList<>();

  private final Set<LdapSchemaProperty> must = new HashSet<>();
  private final Set<LdapSchemaProperty> may = new HashSet<>();

  /**
   * The class names are copied into a new list; null is rejected.
   */
  public LdapSchema(Collection<String> objectClass) {
    Assert.notNull(objectClass, "objectClass required");
    this.objectClass = new ArrayList<>(objectClass);
  }

  public LdapSchema compact() {
    for (var prop : may) {
      properties.add(prop.withRequired(false));
    }
    for (var prop : must) {
      properties.add(prop.withRequired(true));
    }
    return this;
  }

  public void addMust(LdapSchemaProperty must) {
    if (may.contains(must)) {
      may.remove(must);
    }
    this.must.add(must);
  }

  public void addMay(LdapSchemaProperty may) {
    if (!must.contains(may)) {
      this.may.add(may);
    }
  }

  public List<String> getObjectClass() {
    return objectClass;
  }

  public List<LdapSchemaProperty> getProperties() {
    return properties;
  }
}
