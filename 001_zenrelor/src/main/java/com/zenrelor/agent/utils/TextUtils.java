/*
 * Converts between strings and UTF-8 bytes, and formats nanosecond durations for logs.
 */
package com.zenrelor.agent.utils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class TextUtils {
  private TextUtils() {}

  public static byte[] bytesUtf8(String string) {
    return string.getBytes(StandardCharsets.UTF_8);
  }

  public static String stringUtf8(byte[] bytes) {
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * A duration for logs in the largest fitting unit, e.g. 950 ns, 12.345 ms or 2.500 s.
   */
  public static String formatNanos(long nanos) {
    // The first threshold the value falls under picks the unit, e.g. 12_345_678 ns is below 1e9
    // and prints as 12.346 ms; Locale.ROOT keeps the dot as decimal separator whatever the default
    // locale.
    if (nanos < 1_000L) {
      return nanos + " ns";
    } else if (nanos < 1_000_000L) {
      return String.format(Locale.ROOT, "%.3f us", nanos / 1e3);
    } else if (nanos < 1_000_000_000L) {
      return String.format(Locale.ROOT, "%.3f ms", nanos / 1e6);
    }
    return String.format(Locale.ROOT, "%.3f s", nanos / 1e9);
  }
}
