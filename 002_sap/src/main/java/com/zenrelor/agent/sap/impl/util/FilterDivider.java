package com.zenrelor.agent.sap.impl.util;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Splits the filter (list of selection criteria separated by commas) into pieces, limiting the length of each piece
 * aiming to pass it to JCo RFC_READ_TABLE function.
 */
public final class FilterDivider {

  /**
   * Zero-width split after each comma keeps the comma on its piece: "A,B" gives ["A,", "B"].
   */
  private static final Pattern FILTER_SPLIT_PATTERN = Pattern.compile("(?<=,)");

  private FilterDivider() {
  }

  /**
   * Break down provided filter into compatible chunks according to separator {@code ,} and supplied chunk length.
   */
  public static List<String> divideIntoChunks(final String filter, final int chunkSize) {
    if (filter == null || filter.isBlank()) {
      throw new IllegalArgumentException("Parameter 'filter' should not be blank.");
    }
    // A short filter is passed as one piece even without commas.
    if (filter.length() <= chunkSize) {
      return List.of(filter);
    }
    return Stream.of(FILTER_SPLIT_PATTERN.split(filter))
        .filter(chunk -> {
          // Pieces are never merged; any single piece over chunkSize rejects the whole filter.
          if (chunk.length() > chunkSize) {
            throw new IllegalArgumentException("Cannot split the filter into compatible chunks: `%s`".formatted(filter));
          }
          return true;
        })
        .toList();
  }
}
