/*
 * Formats an Instant into separate date and time strings with two patterns, both rendered in the
 * zone given at construction.
 */
package com.zenrelor.agent.sap.impl.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Convenience wrapper around {@link DateTimeFormatter} with associated extraction API.
 */
public final class DateTimeExtractor {

  private final DateTimeFormatter dateFormat;
  private final DateTimeFormatter timeFormat;

  public DateTimeExtractor(String dateFormatPattern, String timeFormatPattern, ZoneId zoneOffset) {
    // The zone is needed because formatting an Instant with date or time fields fails without one.
    dateFormat = DateTimeFormatter.ofPattern(dateFormatPattern).withZone(zoneOffset);
    timeFormat = DateTimeFormatter.ofPattern(timeFormatPattern).withZone(zoneOffset);
  }

  public String datePart(final Instant instant) {
    return dateFormat.format(instant);
  }

  public String timePart(Instant instant) {
    return timeFormat.format(instant);
  }
}
