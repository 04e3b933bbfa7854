/*
 * Fails fast on null arguments, and for text also on strings that are empty or only whitespace,
 * such as "  ".
 */
package com.zenrelor.agent.sap.impl.util;

/**
 * Argument checks that return the checked value, so they can be used in assignments.
 * Both throw IllegalArgumentException with the given message.
 */
public final class Require {

  private Require() {
  }

  public static String hasText(String value, String message) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException(message);
    }
    return value;
  }

  public static <T> T notNull(T value, String message) {
    if (value == null) {
      throw new IllegalArgumentException(message);
    }
    // The value comes back unchanged and typed as passed in, so no cast is needed.
    return value;
  }
}
