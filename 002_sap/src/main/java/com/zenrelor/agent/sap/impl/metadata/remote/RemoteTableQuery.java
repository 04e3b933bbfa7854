/*
 * Runs the RFC_READ_TABLE function module on a JCo destination for one table, a list of field
 * names and optional filter parts, and turns each returned row into an R. The filter-string
 * constructor splits the filter into parts of at most 70 characters through FilterDivider. The
 * canonical constructor rejects a blank table name, an empty field list, null parts and a null row
 * function. streamFrom gets the function from the destination's repository, fills its inputs,
 * executes it and finds the result table. It then splits each row's single string on the backtick
 * delimiter, trims the pieces and passes them to composeRowFn.
 */
package com.zenrelor.agent.sap.impl.metadata.remote;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoTable;
import com.zenrelor.agent.sap.impl.util.FilterDivider;

import java.util.List;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An encapsulated function to marshall the invocation of the RFC_READ_TABLE JCo method
 * with proper values and configuration, process its response and bind it to the list of items of the {@code R} type.
 */
record RemoteTableQuery<R>(String tableName,
                           List<String> fieldNames,
                           List<String> filterParts,
                           Function<List<String>, R> composeRowFn) {

  private static final Logger LOG = LoggerFactory.getLogger(RemoteTableQuery.class);
  private static final String DELIMITER = "`";
  /**
   * A filter longer than this becomes several OPTIONS rows, split after commas; FilterDivider
   * rejects the filter if any comma-separated piece is still longer than 70.
   */
  private static final int ALLOWED_FILTER_PART_LENGTH = 70;

  RemoteTableQuery(final String tableName,
                   final List<String> fieldNames,
                   final String filter,
                   Function<List<String>, R> composeRowFn) {

    this(tableName, fieldNames, FilterDivider.divideIntoChunks(filter, ALLOWED_FILTER_PART_LENGTH), composeRowFn);
  }

  RemoteTableQuery(final String tableName,
                   final List<String> fieldNames,
                   Function<List<String>, R> composeRowFn) {

    // With no filter parts, no OPTIONS rows are appended.
    this(tableName, fieldNames, List.of(), composeRowFn);
  }

  RemoteTableQuery {
    if (tableName == null || tableName.isBlank()) {
      throw new IllegalArgumentException("Parameter 'tableName' should not be blank. Given: " + tableName);
    }
    if (fieldNames == null || fieldNames.isEmpty()) {
      throw new IllegalArgumentException("List 'fieldNames' should not be empty. Given: " + fieldNames);
    }
    if (filterParts == null) {
      throw new IllegalArgumentException("Parameter 'filterParts' should not be null. Omit it instead.");
    }
    if (composeRowFn == null) {
      throw new IllegalArgumentException("Parameter 'composeRowFn' should not be null.");
    }
  }

  Stream<R> streamFrom(final JCoDestination destination) {
    try {
      // The flag is read once, so the possibly large XML dumps are built only when tracing is on.
      boolean trace = LOG.isTraceEnabled();
      JCoFunction fn = prepareFunction(destination.getRepository());
      if (trace) {
        LOG.trace("RFC_READ_TABLE input: {}", fn.toXML());
      }
      fn.execute(destination);
      if (trace) {
        LOG.trace("RFC_READ_TABLE output: {}", fn.toXML());
      }
      final JCoTable data = findDataItems(fn);
      // The stream is lazy and reads rows by moving the shared row cursor of data, so it must be
      // consumed in order and only once. Exceptions raised while it is consumed are not wrapped by
      // the catch below.
      return data == null
          ? Stream.empty()
          : IntStream.range(0, data.getNumRows())
          .mapToObj(i -> {
            data.setRow(i);
            return assembleRow(data.getString(0));
          });

    } catch (Exception e) {
      // Any failure while preparing or executing the call is rethrown with toString attached,
      // which names the table and the filter.
      throw new IllegalStateException("Failed to execute RFC_READ_TABLE with " + this, e);
    }
  }

  private JCoFunction prepareFunction(JCoRepository repository) throws JCoException {
    JCoFunction fn = repository.getFunction("RFC_READ_TABLE");
    JCoParameterList params = fn.getImportParameterList();
    params.setValue("QUERY_TABLE", tableName);
    params.setValue("DELIMITER", DELIMITER);
    JCoParameterList input = fn.getTableParameterList();
    // Each filter part becomes one OPTIONS row in TEXT and each field name one FIELDS row in
    // FIELDNAME, in list order.
    bindToTable(input.getTable("OPTIONS"), "TEXT", filterParts());
    bindToTable(input.getTable("FIELDS"), "FIELDNAME", fieldNames);
    return fn;
  }

  private static void bindToTable(final JCoTable table, final String key, final List<String> values) {
    values.forEach(v -> {
      table.appendRow();
      table.setValue(key, v);
    });
  }

  private JCoTable findDataItems(JCoFunction fn) {
    JCoTable data = fn.getTableParameterList().getTable("DATA");
    // Falls back to the ET_DATA export table when DATA is absent or empty. It returns null when
    // neither has rows, and streamFrom turns that into an empty stream.
    if (data == null || data.isEmpty()) {
      final JCoParameterList epl = fn.getExportParameterList();
      data = epl == null ? null : epl.getTable("ET_DATA");
    }
    if (data == null || data.isEmpty()) {
      LOG.warn("No data found {}", this);
      if (LOG.isTraceEnabled()) {
        LOG.trace("No data found dump: {}", fn.toXML());
      }
      data = null;
    }
    return data;
  }

  private R assembleRow(String row) {
    // Side effect of String.split():
    // If the row ends with a delimiter, then the result array will have a missing last item.
    // That's why the row is split according to the presence of a terminating delimiter
    String[] parts = row.endsWith(DELIMITER)
        ? row.split(DELIMITER, -1)
        : row.split(DELIMITER);

    // Example: the row "A ` B `" is split with limit -1 into "A ", " B " and "", which trim to [A,
    // B, ""], so a trailing empty field keeps its column position.
    return composeRowFn.apply(Stream.of(parts).map(String::trim).toList());
  }

  @Override
  public String toString() {
    // Used in failure and warning messages. Filter parts are joined with newlines, and the field
    // names and row function are left out.
    return "RemoteTableQuery[table=`" + tableName + "`, filter=`" + String.join("\n", filterParts) + "`]";
  }
}
