package com.zenrelor.agent.sap.impl.util;

import java.util.List;

/**
 * A character template expects to be substituted with a non-null value for each occurrence of a placeholder.
 */
public final class TemplateSubstitutor {

  private final char placeholder;

  public TemplateSubstitutor(final char placeholder) {
    this.placeholder = placeholder;
  }

  /**
   * Substitute each occurrence of a placeholder by the nextly fetched value from the list.
   * Placeholder may occur less times than the number of items in {@code values}; occurrences beyond the
   * number of values are kept as is.
   * Placeholder can be any character, a conventional choice is {@code %} (percent) or `#' (hash).
   * If no placeholder is found in the template, then it's returned as is and values list is completely ignored.
   */
  public String substitute(final String template, final List<String> values) {
    // Without any placeholder, values are ignored entirely.
    if (template.indexOf(placeholder) < 0) {
      return template;
    }
    int valueIndex = 0;
    final int size = values.size();
    final int length = template.length();
    // The extra capacity is only a size hint of about ten characters per value.
    final StringBuilder result = new StringBuilder(length + size * 10);
    for (char ch : template.toCharArray()) {
      // Example with '#': "a#b#c#" and [1, 2] gives "a1b2c#". Inserted values are not searched
      // again for placeholders; a null value is appended as "null".
      if (ch == placeholder && valueIndex < size) {
        result.append(values.get(valueIndex++));
      } else {
        result.append(ch);
      }
    }
    return result.toString();
  }
}
