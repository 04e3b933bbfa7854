package com.zenrelor.agent.utils;

import java.nio.charset.StandardCharsets;

public class TextUtils {
  private TextUtils() {}

  /**
   * Always UTF-8 in both directions, independent of the platform default charset.
   */
  public static byte[] bytesUtf8(String string) {
    return string.getBytes(StandardCharsets.UTF_8);
  }

  public static String stringUtf8(byte[] bytes) {
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
