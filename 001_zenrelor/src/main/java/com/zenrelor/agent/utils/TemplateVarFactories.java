/*
 * Provides the Commons Text pieces behind templates written as {{ name }}. Custom prefix and
 * suffix matchers also take in whitespace next to the braces, so "{{ token }}" names the variable
 * "token". variables runs one substitution with a recording lookup to collect the names.
 * supplyingLookup builds one supplier for each name up front, and substitutor configures the
 * StringSubstitutor that uses both matchers.
 */
package com.zenrelor.agent.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookup;
import org.apache.commons.text.matcher.StringMatcher;

public class TemplateVarFactories {

  /**
   * Returned for names outside the mapping; with undefined-variable exceptions enabled, its null
   * makes replace throw.
   */
  private static final Supplier<String> NULL_SUPPLIER = () -> null;
  private static final char[] VAR_PREFIX = "{{".toCharArray();

  private static final char[] VAR_SUFFIX = "}}".toCharArray();
  // matches the variable prefix together with any whitespace following it
  private static final StringMatcher VAR_PREFIX_MATCHER =
      new StringMatcher() {
        @Override
        public int isMatch(char[] buffer, int start, int bufferStart, int bufferEnd) {
          int len = VAR_PREFIX.length;
          // Returns no match when fewer than two characters remain before bufferEnd, so the loop
          // below never reads past the buffer.
          if (start + len > bufferEnd) {
            return 0;
          }
          int idx = start;
          for (int i = 0; i < len; i++, idx++) {
            if (VAR_PREFIX[i] != buffer[idx]) {
              return 0;
            }
          }
          while (idx < bufferEnd && Character.isWhitespace(buffer[idx])) {
            idx++;
          }
          // The match length covers the braces plus the whitespace after them, e.g. "{{  x" at
          // start gives 4; 0 means no match.
          return idx - start;
        }

        // Same matching as the char[] form, for CharSequence input.
        @Override
        public int isMatch(CharSequence buffer, int start, int bufferStart, int bufferEnd) {
          int len = VAR_PREFIX.length;
          if (start + len > bufferEnd) {
            return 0;
          }
          int idx = start;
          for (int i = 0; i < len; i++, idx++) {
            if (VAR_PREFIX[i] != buffer.charAt(idx)) {
              return 0;
            }
          }
          while (idx < bufferEnd && Character.isWhitespace(buffer.charAt(idx))) {
            idx++;
          }
          return idx - start;
        }
      };
  // matches the variable suffix together with any whitespace preceding it
  private static final StringMatcher VAR_SUFFIX_MATCHER =
      new StringMatcher() {
        @Override
        public int isMatch(char[] buffer, int start, int bufferStart, int bufferEnd) {
          int idx = start;
          // Whitespace is consumed before the braces, e.g. "  }}" gives 4, while whitespace not
          // followed by }} gives 0.
          while (idx < bufferEnd && Character.isWhitespace(buffer[idx])) {
            idx++;
          }
          int len = VAR_SUFFIX.length;
          if (idx + len > bufferEnd) {
            return 0;
          }
          for (int i = 0; i < len; i++, idx++) {
            if (VAR_SUFFIX[i] != buffer[idx]) {
              return 0;
            }
          }
          return idx - start;
        }

        // Same matching as the char[] form, for CharSequence input.
        @Override
        public int isMatch(CharSequence buffer, int start, int bufferStart, int bufferEnd) {
          int idx = start;
          while (idx < bufferEnd && Character.isWhitespace(buffer.charAt(idx))) {
            idx++;
          }
          int len = VAR_SUFFIX.length;
          if (idx + len > bufferEnd) {
            return 0;
          }
          for (int i = 0; i < len; i++, idx++) {
            if (VAR_SUFFIX[i] != buffer.charAt(idx)) {
              return 0;
            }
          }
          return idx - start;
        }
      };

  private TemplateVarFactories() {}

  public static Set<String> variables(String source) {
    HashSet<String> vs = new HashSet<>();
    StringLookup l =
        key -> {
          vs.add(key);
          return key;
        };
    // replace runs only to fill vs; because the lookup returns each name itself, no variable is
    // undefined during this pass.
    substitutor(l).replace(source);
    return vs;
  }

  public static StringSubstitutor substitutor(StringLookup lookup) {
    // Substituted values are inserted literally and names are never themselves expanded; a lookup
    // returning null throws instead of leaving the placeholder.
    return new StringSubstitutor(lookup)
        .setDisableSubstitutionInValues(true)
        .setEnableSubstitutionInVariables(false)
        .setEnableUndefinedVariableException(true)
        .setVariablePrefixMatcher(variablePrefix())
        .setVariableSuffixMatcher(variableSuffix());
  }

  public static StringLookup supplyingLookup(
      Collection<String> variables, Function<String, Supplier<String>> factory) {
    HashMap<String, Supplier<String>> mapping = new HashMap<>(variables.size());
    for (String name : variables) {
      mapping.put(name, factory.apply(name));
    }
    // Each replace calls the variable's supplier again, so values are recomputed every time unless
    // the supplier itself caches.
    return key -> mapping.getOrDefault(key, NULL_SUPPLIER).get();
  }

  static StringMatcher variablePrefix() {
    return VAR_PREFIX_MATCHER;
  }

  static StringMatcher variableSuffix() {
    return VAR_SUFFIX_MATCHER;
  }
}
