/*
 * Loads a delimited text file into an existing SQL Server table through the driver's bulk-copy API
 * and reports the outcome as a BulkLoadResult. bulkLoad opens a connection and builds a CSV record
 * source whose column metadata is read from the target table. bulkLoadImpl then runs the copy,
 * commits or rolls back when a single transaction is used, and maps timeouts and SQL failures to a
 * status. Failures become either a result carrying first-error details or, when propagateException
 * is set, a DataRetrievalFailureException. Builder fills defaults, may count file lines to size
 * the batch, and returns the processor wrapped in a monitoring proxy.
 */
package com.zenrelor.agent.db;

import com.microsoft.sqlserver.jdbc.ISQLServerBulkData;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopyOptions;
import com.microsoft.sqlserver.jdbc.SQLServerError;
import com.microsoft.sqlserver.jdbc.SQLServerException;
import com.microsoft.sqlserver.jdbc.StringUtils;
import com.zenrelor.agent.jmelody.SpringMonitoringProxy;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Null;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataRetrievalFailureException;

public class BulkLoadProcessor {

  private static final Logger LOG = LoggerFactory.getLogger(BulkLoadProcessor.class);

  /**
   * Fields are package-private, and the whole processor is handed to the CSV record at
   * construction, so that class can read these settings directly.
   */
  final Duration timeout;
  final Path filePath;
  final String tableName;
  final int batchSize;
  final boolean singleTransaction;
  final boolean propagateException;
  final int firstRow;
  /**
   * Nullable, unlike firstRow, which Builder defaults to 0.
   */
  final Integer lastRow;
  final boolean fireTriggers;
  final boolean keepNulls;
  final String encoding;
  /**
   * A null quote disables quoting; createBulkCsvFileRecord turns on delimiter escaping only when a
   * quote character is set.
   */
  final Character fieldQuote;
  final char fieldTerminator;
  final String profile;

  public BulkLoadProcessor(int timeout,
                           @NotNull Path filePath,
                           @NotNull String tableName,
                           int batchSize,
                           boolean singleTransaction,
                           boolean propagateException,
                           int firstRow,
                           Integer lastRow,
                           boolean fireTriggers,
                           boolean keepNulls,
                           @NotNull String encoding,
                           @Null Character fieldQuote,
                           char fieldTerminator,
                           @NotNull String profile) {
    // The timeout arrives as whole seconds and is turned back into seconds for the bulk-copy
    // timeout option.
    this.timeout = Duration.ofSeconds(timeout);
    this.filePath = filePath;
    this.tableName = tableName;
    this.batchSize = batchSize;
    this.singleTransaction = singleTransaction;
    this.propagateException = propagateException;
    this.firstRow = firstRow;
    this.lastRow = lastRow;
    this.fireTriggers = fireTriggers;
    this.keepNulls = keepNulls;
    this.encoding = encoding;
    this.fieldQuote = fieldQuote;
    this.fieldTerminator = fieldTerminator;
    this.profile = profile;
  }

  /**
   * Only SQLExceptions raised while opening the connection, building the CSV record, checking the
   * table or closing the resources reach this catch, because bulkLoadImpl handles its own copy
   * failures. The connection and the record are closed in reverse order when the try exits.
   */
  public BulkLoadResult bulkLoad(DataSource dataSource) {
    if (LOG.isInfoEnabled())
      LOG.info("Starting bulk upload process from file '{}' into table '{}' for profile '{}'", filePath, tableName, profile);
    // Taken before the connection is opened, so the reported total time includes connection setup
    // and metadata reading; the same start is also given to the CSV record.
    var startNanos = System.nanoTime();
    try (Connection conn = dataSource.getConnection();
         SQLServerBulkCSVFileRecordExt csv = createBulkCsvFileRecord(conn, startNanos)) {
      return bulkLoadImpl(conn, csv, startNanos, timeout);
    } catch (SQLException sqlExc) {
      LOG.error("Bulk upload process from file '{}' into table '{}' for profile '{}' failed with exception {}", filePath, tableName, profile, sqlExc.getMessage(), sqlExc);
      // The unchecked exception is built only from the message text and SQL state.
      if (propagateException)
        throw new DataRetrievalFailureException(sqlExc.getMessage() + " : " + sqlExc.getSQLState());
      // Setup failed before any row was sent, so both counts are 0.
      return new BulkLoadResult(tableName, BulkLoadResult.Status.LOAD_FAILED, 0, 0)
			.setFirstErrorDetails(sqlExc.getMessage());
    }
  }

  /**
   * Runs the copy on an already prepared record. Its outcome is LOADED or TIMEOUT on success, or
   * PARTIALLY_LOADED or LOAD_FAILED depending on whether any rows were written before a failure.
   */
  private BulkLoadResult bulkLoadImpl(Connection conn, SQLServerBulkCSVFileRecordExt csv, long startNanos, Duration timeout) {
    try (SQLServerBulkCopy bc = createBulkCopy(conn, csv, singleTransaction, timeout)) {
      // With autocommit off, the commit or rollback below covers every batch; createBulkCopy
      // disables the driver's internal per-batch transactions in this mode.
      if (singleTransaction)
        conn.setAutoCommit(false);
      long bulkStart = System.nanoTime();
      // The overridden writeToServer throws a SQLException after the copy whenever the CSV record
      // detected a parse error, which sends control to the catch block below.
      bc.writeToServer(csv);
      if (singleTransaction) {
        // A timeout in single-transaction mode discards every batch already sent.
        if (csv.isTimedOut())
          conn.rollback();
        else
          conn.commit();
      }
      BulkLoadResult.Status status = csv.isTimedOut() ? BulkLoadResult.Status.TIMEOUT : BulkLoadResult.Status.LOADED;
      logResult(status, csv, startNanos, bulkStart);
      // For example, a timeout after 5000 processed rows gives rowsParsed 5000 and rowsLoaded 0 in
      // single-transaction mode, but 5000 and 5000 otherwise.
      int rowsLoaded = singleTransaction && status == BulkLoadResult.Status.TIMEOUT ? 0 : csv.getTotalRowsProcessed();
      return new BulkLoadResult(tableName, status, csv.getTotalRowsProcessed(), rowsLoaded);
    } catch (SQLException exc) {
      LOG.error("Bulk upload process from file '{}' into table '{}' for profile '{}' failed with exception '{}'. " +
                        "Rows loaded '{}', rows processed '{}', total time taken '{}' sec",
                filePath, tableName, profile, exc.getMessage(), csv.getTotalRowsWritten(), csv.getTotalRowsProcessed(), Duration.ofNanos(System.nanoTime() - startNanos).toSeconds(), exc);
      // Any written row makes the load partial; with none written it counts as failed.
      BulkLoadResult.Status status = csv.getTotalRowsWritten() > 0 ? BulkLoadResult.Status.PARTIALLY_LOADED : BulkLoadResult.Status.LOAD_FAILED;
      var result = new BulkLoadResult(tableName, status, csv.getTotalRowsProcessed(), csv.getTotalRowsWritten());
      // A server-reported error supplies its own line number and message, and the CSV record's
      // detected details are then skipped entirely.
      if (exc instanceof SQLServerException && ((SQLServerException) exc).getSQLServerError() != null) {
	SQLServerError sqlServerError = ((SQLServerException) exc).getSQLServerError();
        result.setFirstErrorLine((int)sqlServerError.getLineNumber());
        result.setFirstErrorDetails(sqlServerError.getErrorMessage());
        if (propagateException)
          throw new DataRetrievalFailureException(sqlServerError.getErrorMessage());
        return result;
      }
      // The builder collects text only when propagating; otherwise every append is a no-op and the
      // details go into the result alone.
      var errorDetailsBuilder = new ErrorDetailsBuilder(propagateException);
      // The record's own parse message is preferred over the generic exception text.
      if (csv.isErrorMessageDetected())
	result.setFirstErrorDetails(csv.getErrorMessage());
      else
	result.setFirstErrorDetails(exc.getMessage());
      errorDetailsBuilder.appendError(result.getFirstErrorDetails());
      if (csv.isErrorLineDetected()) {
        result.setFirstErrorLine(csv.getErrorLine());
        errorDetailsBuilder.appendMoreDetails(() -> "line " + csv.getErrorLine());
      }
      if (csv.isErrorIndexDetected()) {
        result.setFirstErrorCharacter(csv.getErrorIndex());
        errorDetailsBuilder.appendMoreDetails(() -> "symbol #" + csv.getErrorIndex());
      }
      if (csv.isErrorColumnDetected()) {
        result.setFirstErrorColumnName(csv.getErrorColumn());
        errorDetailsBuilder.appendMoreDetails(() -> "column name '" + csv.getErrorColumn() + "'");
      }
      if (propagateException) {
        throw new DataRetrievalFailureException(errorDetailsBuilder.build());
      }
      return result;
    }
  }

  /**
   * Logs a warning on timeout; otherwise it logs an info line with the elapsed time and a
   * throughput figure.
   */
  private void logResult(BulkLoadResult.Status status, SQLServerBulkCSVFileRecordExt csv, long startNanos, long bulkStart) {
    long end = System.nanoTime();
    if (status == BulkLoadResult.Status.TIMEOUT) {
      LOG.warn("Bulk upload process from file '{}' into table '{}' for profile '{}' was timed out (timeout {} sec). " +
                     "Rows loaded '{}', rows processed '{}'",
              filePath, tableName, profile, timeout, csv.getTotalRowsProcessed(), csv.getTotalRowsProcessed());
      return;
    }
    // Below one second the time is shown in ms; otherwise it is shown in whole seconds, so 2500 ms
    // prints as "2 sec".
    long millisTaken = Duration.ofNanos(end - startNanos).toMillis();
    LOG.info("Bulk upload process from file '{}' into table '{}' for profile '{}' took {} {}. " +
                   "Rows loaded '{}', rows processed '{}', " +
                   " Average records number per second is {}",
            filePath, tableName, profile, millisTaken >= 1000 ? millisTaken / 1000 : millisTaken, millisTaken >= 1000 ? "sec" : "ms", csv.getTotalRowsProcessed(), csv.getTotalRowsProcessed(),
            String.format("%.3f", csv.getTotalRowsRead() * 1_000_000_000. / (end - bulkStart + 1)));
  }

  /**
   * The table is checked first, so a missing table fails with a clear message before the metadata
   * query runs.
   */
  private SQLServerBulkCSVFileRecordExt createBulkCsvFileRecord(Connection conn, long startNanos) throws SQLException {
    SQLServerBulkCSVFileRecordExt result = new SQLServerBulkCSVFileRecordExt(this, startNanos);
    result.setEscapeColumnDelimitersCSV(fieldQuote != null);
    requireExistingTable(conn);
    try (Statement statement = conn.createStatement();
         ResultSet resultSet = statement.executeQuery("SELECT TOP 0 * FROM " + tableName)) {
      ResultSetMetaData metaData = resultSet.getMetaData();
      for (int i = 1; i <= metaData.getColumnCount(); ++i) {
      	// Columns are registered by their 1-based position in table order, so file fields are
      	// matched to columns by position.
      	result.addColumnMetadata(i, metaData.getColumnName(i), metaData.getColumnType(i), metaData.getPrecision(i), metaData.getScale(i));
      }
    }
    return result;
  }

  private void requireExistingTable(Connection conn) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement("SELECT OBJECT_ID(?)")) {
      ps.setString(1, tableName);
      try (ResultSet rs = ps.executeQuery()) {
        // OBJECT_ID yields NULL when the name does not resolve to an object, and that case is
        // reported as an invalid object name.
        if (!rs.next() || rs.getObject(1) == null)
          throw new SQLException("Invalid object name '" + tableName + "'.");
      }
    }
  }

  /**
   * Options are taken from the processor's settings; the subclass adds detection of parse errors
   * recorded by the CSV record.
   */
  private SQLServerBulkCopy createBulkCopy(@NotNull Connection conn, SQLServerBulkCSVFileRecordExt csv, boolean singleTransaction, Duration timeout) throws SQLException {
    SQLServerBulkCopyOptions copyOptions = new SQLServerBulkCopyOptions();
    copyOptions.setBulkCopyTimeout((int) timeout.getSeconds());
    copyOptions.setBatchSize(batchSize);
    copyOptions.setFireTriggers(fireTriggers);
    copyOptions.setKeepNulls(keepNulls);
    // The bulk copy is built on whatever unwrap returns rather than on the pooled or proxied
    // wrapper.
    conn = conn.unwrap(Connection.class);
    SQLServerBulkCopy result = new SQLServerBulkCopy(conn) {
      @Override
      public void writeToServer(ISQLServerBulkData sourceData) throws SQLServerException {
        super.writeToServer(sourceData);
        // super.writeToServer can return normally even when the record hit bad input, so the
        // record's flag is checked afterwards.
        if (csv.isErrorMessageDetected()) {
          // Without an outer transaction, batches already committed by internal transactions are
          // recorded as written, which the catch block later reports.
          if (!singleTransaction)
            csv.applyRowsWritten();
          // The overridden signature allows only SQLServerException, so sneakyThrow is used to
          // raise a plain SQLException.
          BulkLoadProcessor.this.sneakyThrow(new SQLException(csv.getErrorMessage()));
        }
      }
    };
    result.setBulkCopyOptions(copyOptions);
    // Internal per-batch transactions are used only when no outer transaction controls the commit.
    copyOptions.setUseInternalTransaction(!singleTransaction);
    result.setDestinationTableName(tableName);
    return result;
  }

  /**
   * The cast to the erased type variable compiles to no check, so a checked exception can escape a
   * method that does not declare it.
   */
  @SuppressWarnings("unchecked")
  private <E extends Throwable> void sneakyThrow(Throwable throwable) throws E {
    throw (E)throwable;
  }


  /**
   * Assembles the thrown message as the error followed by an optional "(At a, b, c)" list. When
   * created disabled, every method does nothing and build returns null.
   */
  private static class ErrorDetailsBuilder {
    private boolean hasMoreDetails;
    private StringBuilder sb;

    ErrorDetailsBuilder(boolean create) {
      sb = create ? new StringBuilder() : null;
    }

    void appendError(String error) {
      if (sb != null)
        sb.append(error);
    }

    /**
     * Details are passed as Suppliers, so no strings are built when the builder is disabled.
     */
    void appendMoreDetails(Supplier<String> details) {
      if (sb == null) {
        return;
      }
      if (!hasMoreDetails) {
        hasMoreDetails = true;
        sb.append(" (At ");
      } else {
        sb.append(", ");
      }
      sb.append(details.get());
    }

    /**
     * The closing parenthesis is added only when at least one detail opened the list.
     */
    String build() {
      if (sb == null) {
        return null;
      }
      if (hasMoreDetails) {
        sb.append(')');
      }
      return sb.toString();
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Unset numbers stay 0. encoding stays null until withDataFileType is called, and build needs it
   * when the batch size is not positive, because the file must then be read. fieldTerminator keeps
   * the char zero value unless withFieldTerminator is called.
   */
  public static final class Builder {
    private int timeout;
    private Path filePath;
    private String tableName;
    private int batchSize;
    private boolean singleTransaction;
    private int firstRow;
    private Integer lastRow;
    private boolean fireTriggers;
    private boolean allowInsertsOnError;
    private boolean keepNulls;
    private String encoding;
    private Character fieldQuote;
    private char fieldTerminator;
    private String profile;

    public Builder withTimeout(int timeout) {
      this.timeout = timeout;
      return this;
    }

    public Builder withFilePath(Path filePath) {
      this.filePath = filePath;
      return this;
    }

    public Builder withTableName(String tableName) {
      this.tableName = tableName;
      return this;
    }

    public Builder withBatchSize(Integer batchSize) {
      this.batchSize = ObjectUtils.defaultIfNull(batchSize, 0);
      return this;
    }

    /**
     * If allowInsertsOnError is null or false, a single transaction is forced whatever the second
     * flag says. Only when it is true does singleTransaction follow its own flag. build also uses
     * allowInsertsOnError to decide whether exceptions propagate.
     */
    public Builder withSingleTransaction(Boolean allowInsertsOnError, Boolean singleTransaction) {
      this.allowInsertsOnError = Boolean.TRUE.equals(allowInsertsOnError);
      this.singleTransaction = !this.allowInsertsOnError || Boolean.TRUE.equals(singleTransaction);
      return this;
    }

    public Builder withFirstRow(Integer firstRow) {
      this.firstRow = ObjectUtils.defaultIfNull(firstRow, 0);
      return this;
    }

    public Builder withLastRow(Integer lastRow) {
      this.lastRow = lastRow;
      return this;
    }

    public Builder withFireTriggers(Boolean fireTriggers) {
      this.fireTriggers = Boolean.TRUE.equals(fireTriggers);
      return this;
    }

    public Builder withKeepNulls(Boolean keepNulls) {
      // keepNulls defaults to true; only an explicit false turns it off.
      this.keepNulls = !Boolean.FALSE.equals(keepNulls);
      return this;
    }

    public Builder withProfile(String profile) {
      this.profile = profile;
      return this;
    }

    public Builder withDataFileType(String dataFileType) {
      // "char" maps to UTF-8 and "widechar" to UTF-16, ignoring case; any other value is rejected.
      switch (dataFileType.toLowerCase()) {
        case "char":
          this.encoding = "UTF-8";
          break;
        case "widechar":
          this.encoding = "UTF-16";
          break;
        default:
          throw new IllegalArgumentException("Unsupported file type " + dataFileType);
      }
      return this;
    }

    public Builder withFieldQuote(String fieldQuote) {
      // An empty value, as the driver's StringUtils.isEmpty judges it, means the file has no quote
      // character.
      if (StringUtils.isEmpty(fieldQuote)) {
        this.fieldQuote = null;
      } else {
        if (fieldQuote.length() > 1)
          throw new IllegalArgumentException("Field quote should be a single character string, but " + fieldQuote + " was passed");
        this.fieldQuote = fieldQuote.charAt(0);
      }
      return this;
    }

    public Builder withFieldTerminator(String fieldTerminator) {
      // An empty value selects a comma as the default terminator.
      if (StringUtils.isEmpty(fieldTerminator)) {
        this.fieldTerminator = ',';
      } else {
        if (fieldTerminator.length() > 1)
          throw new IllegalArgumentException("Field terminator should be a single character string, but " + fieldTerminator + " was passed");
        this.fieldTerminator = fieldTerminator.charAt(0);
      }
      return this;
    }

    /**
     * A non-positive batch size means the whole file goes as one batch, sized by its line count;
     * for example, 0 with a 10,000-line file gives 10000. The count includes every line, header
     * lines too.
     */
    private static int calculateBatchSize(int batchSize, Path filePath, String encoding) {
      if (batchSize > 0)
        return batchSize;
      try (Stream<String> lines = Files.lines(filePath, Charset.forName(encoding))) {
        return (int) lines.count();
      } catch (IOException e) {
        throw new UncheckedIOException("Failed to calculate lines in file " + filePath, e);
      }
    }

    public BulkLoadProcessor build() {
      // Exceptions propagate exactly when inserts on error are not allowed.
      BulkLoadProcessor processor = new BulkLoadProcessor(this.timeout, this.filePath, this.tableName, calculateBatchSize(this.batchSize, this.filePath, this.encoding), this.singleTransaction, !this.allowInsertsOnError, this.firstRow, this.lastRow, this.fireTriggers, this.keepNulls, this.encoding, this.fieldQuote, this.fieldTerminator, this.profile);
      // The monitoring name looks like "DatabaseProfile[main].bulkLoader(/data/x.csv,dbo.T)".
      String name = DatabaseProfile.class.getSimpleName() + "[" + profile + "].bulkLoader(" + this.filePath + "," + this.tableName + ")";
      return SpringMonitoringProxy.wrap(processor, name);
    }
  }
}
