/*
 * Immutable description of one schema attribute, serialised with snake_case names. The only way to
 * change a flag is withRequired, which returns a new instance rather than modifying this one.
 */
package com.zenrelor.agent.ldap;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class LdapSchemaProperty {
  private final String name;
  private final String description;

  private final boolean required;
  private final boolean multiValued;

  private final String syntax;
  private final boolean binary;
  private final boolean readOnly;
  private final boolean obsolete;

  public LdapSchemaProperty(
      String name,
      String description,
      boolean required,
      boolean multiValued,
      String syntax,
      boolean binary,
      boolean readOnly,
      boolean obsolete) {
    this.name = name;
    this.description = description;
    this.required = required;
    this.multiValued = multiValued;
    this.syntax = syntax;
    this.binary = binary;
    this.readOnly = readOnly;
    this.obsolete = obsolete;
  }

  public String getName() {
    return name;
  }

  public String getSyntax() {
    return syntax;
  }

  public boolean isRequired() {
    return required;
  }

  public boolean isMultiValued() {
    return multiValued;
  }

  public boolean isBinary() {
    return binary;
  }

  public String getDescription() {
    return description;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public boolean isObsolete() {
    return obsolete;
  }

  /**
   * Used by LdapSchema.compact to stamp the required flag; every other field carries over
   * unchanged.
   */
  public LdapSchemaProperty withRequired(boolean required) {
    return new LdapSchemaProperty(
        name, description, required, multiValued, syntax, binary, readOnly, obsolete);
  }

  /**
   * Compares all eight fields, including required, so the same attribute with different flags
   * counts as a different member of a set. name must be non-null, because both equals and hashCode
   * call its methods directly; description and syntax may be null.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LdapSchemaProperty that = (LdapSchemaProperty) o;

    if (required != that.required) return false;
    if (multiValued != that.multiValued) return false;
    if (binary != that.binary) return false;
    if (readOnly != that.readOnly) return false;
    if (obsolete != that.obsolete) return false;
    if (!name.equals(that.name)) return false;
    if (description != null ? !description.equals(that.description) : that.description != null)
      return false;
    return syntax != null ? syntax.equals(that.syntax) : that.syntax == null;
  }

  /**
   * Mixes the same eight fields as equals with the usual multiply-by-31 scheme, so equal
   * properties always hash alike and can serve as HashSet members in LdapSchema.
   */
  @Override
  public int hashCode() {
    int result = name.hashCode();
    result = 31 * result + (description != null ? description.hashCode() : 0);
    result = 31 * result + (required ? 1 : 0);
    result = 31 * result + (multiValued ? 1 : 0);
    result = 31 * result + (syntax != null ? syntax.hashCode() : 0);
    result = 31 * result + (binary ? 1 : 0);
    result = 31 * result + (readOnly ? 1 : 0);
    result = 31 * result + (obsolete ? 1 : 0);
    return result;
  }
}
