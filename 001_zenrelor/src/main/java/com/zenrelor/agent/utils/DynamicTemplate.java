package com.zenrelor.agent.utils;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Dynamic templates allow to make some agent properties dynamic. It means that instead of being
 * static scalar values they become suppliers of those values that can be calculated dynamically.
 * <p> Notes:
 * <ul>
 *   <li>this feature must be enabled via agent property {@code zenrelor.template.enabled}
 *   <li>properties of a variable are prefixed with {@code zenrelor.template.<var>.} to avoid
 *       clashes with explicit agent configuration properties
 *   <li>variable names are case-sensitive
 *   <li>a template may contain at most 32 variables
 * </ul>
 *
 * <p> Template syntax: {@code {{<var>}}}. Variable prefix/suffix may be followed/preceded with
 * space characters. Values of variables are created by a {@link DynamicTemplateSupplierFactory},
 * e.g. the shell script executor/output collector:
 *
 * <ul>
 *   <li>{@code zenrelor.template.<var>.script} is the required script to be executed. Standard
 *       output of the script is exported as variable value.
 *   <li>{@code zenrelor.template.<var>.env.*} is an optional set of environment variables to be
 *       prepared for the script.
 *   <li>{@code zenrelor.template.<var>.timeout} is execution time limit in seconds, after which
 *       script gets cancelled.
 *   <li>{@code zenrelor.template.<var>.cache} is cache ttl for results in seconds. Without it
 *       results are not cached.
 * </ul>
 */
public class DynamicTemplate {

  public static final String ZENRELOR_KEY_PREFIX = "zenrelor.";
  public static final String TEMPLATE_KEY_PREFIX = ZENRELOR_KEY_PREFIX + "template.";
  static final Logger LOG = LoggerFactory.getLogger(DynamicTemplate.class);
  private static final int MAX_VARIABLES = 32;
  private final String source;
  private final Set<String> variables;

  /**
   * Variables are parsed eagerly, so a blank source or more than 32 variables fails at
   * construction.
   */
  public DynamicTemplate(String source) {
    Assert.hasText(source, "template source must be non-blank");
    this.source = source;
    this.variables = TemplateVarFactories.variables(source);
    Assert.isTrue(variables.size() <= MAX_VARIABLES, "Too many template variables detected");
  }

  public boolean hasVariables() {
    return !variables.isEmpty();
  }

  public Supplier<String> make(
      DynamicTemplateSupplierFactory factory, Map<String, Object> properties) {
    Assert.notNull(factory, "factory must be non-null");
    Assert.notNull(properties, "properties must be non-null");
    // A template without variables yields its source verbatim, even when the feature is disabled.
    if (variables.isEmpty()) {
      LOG.debug("No template variables found");
      return () -> source;
    }
    if (!isEnabled(properties)) {
      throw new RuntimeException("Dynamic template is disabled");
    }
    LOG.debug("Found {} template var(s): {}", variables.size(), variables);
    // One supplier per variable is created now, so configuration errors such as a missing script
    // surface at make time. Each get of the returned supplier resolves every variable again;
    // caching is left to the factory.
    StringLookup lookup =
        TemplateVarFactories.supplyingLookup(
            variables, varName -> supplier(varName, factory, properties));
    final StringSubstitutor substitutor = TemplateVarFactories.substitutor(lookup);
    return () -> substitutor.replace(source);
  }

  private static Supplier<String> supplier(
      String name, DynamicTemplateSupplierFactory factory, Map<String, Object> properties) {
    // For variable "token" the prefix is "zenrelor.template.token.".
    final Supplier<String> sup = factory.create(TEMPLATE_KEY_PREFIX + name + '.', properties);
    return new SupplierWrapper(name, sup);
  }

  private boolean isEnabled(Map<String, Object> properties) {
    // An absent or null value, or anything other than "true" in any case, means disabled.
    Object v = properties.getOrDefault(TEMPLATE_KEY_PREFIX + "enabled", "false");
    return v != null && Boolean.parseBoolean(v.toString());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DynamicTemplate that = (DynamicTemplate) o;
    return Objects.equals(source, that.source) && Objects.equals(variables, that.variables);
  }

  @Override
  public int hashCode() {
    return Objects.hash(source, variables);
  }

  /**
   * Logs resolved values only at trace level and rethrows failures unchanged.
   */
  private record SupplierWrapper(String name, Supplier<String> sup) implements Supplier<String> {
    @Override
    public String get() {
      try {
        String v = sup.get();
        if (LOG.isTraceEnabled()) {
          LOG.trace("Resolved template var '{}' to '{}'", name, v);
        }
        return v;
      } catch (Exception e) {
        if (LOG.isTraceEnabled()) {
          LOG.trace("Failed to resolve template var '{}'", name);
        }
        throw e;
      }
    }
  }
}
