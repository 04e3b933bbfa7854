/*
 * Streams query rows into a UTF-8 CSV file: an optional comment, a header from the result-set
 * metadata, then one line per row. consumeMetadata must come before encode, which asserts it.
 * While writing it records byte offsets at chunk boundaries and keeps a copy of the last row.
 * Callers read the row count, positions and last row after writing, and close flushes the file.
 */
package com.zenrelor.agent.db;

import com.zenrelor.agent.file.csv.CSVFormat;
import com.zenrelor.agent.file.csv.CSVPrinter;
import com.zenrelor.agent.http.CSVSettings;
import com.zenrelor.agent.http.TransferUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;
import org.springframework.util.LinkedCaseInsensitiveMap;

public class CsvRowEncoder implements RowEncoder<Map<String, Object>>, AutoCloseable {
  /**
   * Set by consumeMetadata. Each encode also reports value types to it by column index.
   */
  private RowsetMetadata metadata;
  private final FileOutputStream outputStream;
  private final CSVPrinter printer;
  private int currentLineInChunk = 0;
  private int rowCount = 0;
  private Map<String, Object> lastRow = null;
  private final int maxLinesPerChunk;

  /**
   * Byte offsets in the file where chunks start. The first is always 0, the start of the file.
   */
  private final List<Long> positions = new ArrayList<>(16);

  public CsvRowEncoder(Path targetFile, CSVSettings csvSettings, int maxLinesPerChunk, String comment) throws IOException {
    Assert.notNull(targetFile, "targetFile is required");
    this.maxLinesPerChunk = maxLinesPerChunk;
    this.outputStream = new FileOutputStream(targetFile.toFile());
    var format = CSVFormat.DEFAULT;
    if (csvSettings != null && csvSettings.getDelimiter() != null) {
      // Only the first character of the configured delimiter is used.
      format = format.withDelimiter(csvSettings.getDelimiter().charAt(0));
    }

    if (csvSettings != null) {
      format = format.withRecordSeparator(csvSettings.getLineDelimiterString());
    }

    printer = new CSVPrinter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), format);
    positions.add(0L);
    if (comment != null) {
      printer.printComment(comment);
    }
  }

  @Override
  public void consumeMetadata(ResultSetMetaData rsmd) throws SQLException {
    metadata = new RowsetMetadata(rsmd);
    try {
      // Metadata names become the header line.
      printer.printRecord((Object[]) metadata.getNames());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void close() throws IOException {
    if (printer != null) {
      printer.flush();
      printer.close();
    }
  }

  public RowsetMetadata getMetadata() {
    return metadata;
  }

  public List<Long> getPositions() {
    return Collections.unmodifiableList(positions);
  }

  @Override
  public void encode(int index, Map<String, Object> row) throws IOException {
    Assert.notNull(metadata, "Metadata not initialized for query");
    int i = 0;
    // Values are written in the map's iteration order, which must follow the header's column
    // order.
    for (var value : row.values()) {
      metadata.declareFieldType(i, value);
      printer.print(objectToString(value));
      i++;
    }
    printer.println();
    rowCount++;
    currentLineInChunk++;

    // e.g. with maxLinesPerChunk 1000, the offset after rows 1000, 2000 and so on is added. Zero
    // or less means the list stays at [0].
    if (maxLinesPerChunk > 0 && currentLineInChunk >= maxLinesPerChunk) {
      positions.add(getPosition());
      currentLineInChunk = 0;
    }
    // A new map on each row holds the last row with case-insensitive column names. Non-numeric
    // values are turned into strings.
    lastRow = new LinkedCaseInsensitiveMap<>();
    row.forEach((column, value) -> {
      lastRow.put(column, convertPKColumn(value));
    });
  }

  private static Object convertPKColumn(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof Number) {
      return value;
    }
    return value.toString();
  }

  public long getPosition() throws IOException {
    // Flushing first makes the channel position include text still buffered in the printer.
    printer.flush();
    return outputStream.getChannel().position();
  }

  public int getRowCount() {
    return rowCount;
  }

  public Map<String, Object> getLastRow() {
    return lastRow;
  }

  /**
   * Null becomes an empty field, temporal values become ISO text and byte arrays become Base64.
   */
  private String objectToString(Object value) {
    if (value == null) {
      return "";
    }
    if (value instanceof Number) {
      return value.toString();
    }
    // Timestamp, Date and Time are subclasses of java.util.Date, so they are matched before the
    // java.util.Date branch below.
    if (value instanceof Timestamp timestamp) {
      return DateTimeFormatter.ISO_INSTANT.format(timestamp.toInstant());
    }
    if (value instanceof Date date) {
      return DateTimeFormatter.ISO_LOCAL_DATE.format(date.toLocalDate());
    }
    if (value instanceof Time time) {
      return DateTimeFormatter.ISO_LOCAL_TIME.format(time.toLocalTime());
    }

    if (value instanceof Instant instant) {
      return DateTimeFormatter.ISO_INSTANT.format(instant);
    }
    if (value instanceof ZonedDateTime dateTime) {
      return DateTimeFormatter.ISO_ZONED_DATE_TIME.format(dateTime);
    }
    if (value instanceof LocalDateTime localDateTime) {
      return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(localDateTime);
    }

    if (value instanceof java.util.Date utilDate) {
      return DateTimeFormatter.ISO_INSTANT.format(utilDate.toInstant());
    }
    if (value instanceof LocalDate localDate) {
      return DateTimeFormatter.ISO_LOCAL_DATE.format(localDate);
    }
    if (value instanceof byte[] bytes) {
      return TransferUtils.encodeToStringBase64(bytes);
    }

    return value.toString();
  }
}
