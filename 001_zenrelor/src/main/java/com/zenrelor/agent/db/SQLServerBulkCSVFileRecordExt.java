/*
 * Extends the SQL Server driver's CSV bulk-copy record so a bulk load can skip leading rows, stop
 * at a last row or after a time limit, and count rows read, converted and written. next() reads
 * and converts each row in nextImpl and caches the result, so a following getRowData() call
 * returns it without parsing again. A conversion error is recorded rather than thrown and ends the
 * load, keeping the line, the message and, when it is known, the column and the character offset.
 * The current column is tracked by wrapping the inherited columnMetadata map, so that iterating
 * its entries records the column number.
 */
package com.zenrelor.agent.db;

import com.microsoft.sqlserver.jdbc.SQLServerBulkCSVFileRecord;
import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SQLServerBulkCSVFileRecordExt extends SQLServerBulkCSVFileRecord {

    private static final Logger LOG = LoggerFactory.getLogger(SQLServerBulkCSVFileRecordExt.class);
    private final BulkLoadProcessor bulkLoadProcessor;

    /**
     * Counts lines pulled through super.next(), including skipped ones; 0 means next() has not run
     * yet.
     */
    private int rowNumber = 0;
    /**
     * Rows whose conversion succeeded.
     */
    private int rowsProcessed = 0;
    /**
     * Processed rows treated as written, advanced at batch boundaries or by applyRowsWritten.
     */
    private int rowsWritten = 0;
    /**
     * Row number of the failed conversion; 0 means no error.
     */
    private int errorLine = 0;
    /**
     * 1-based character position where the failing field starts, 0 when unknown, -1 when
     * reflection failed.
     */
    private int errorIndex = 0;
    private String errorMessage = null;
    private Object[] currentRowData = null;
    /**
     * Metadata key the wrapped entry iterator last handed out; null once iteration finishes.
     */
    private Integer currentMetadataColumn;
    private boolean timedOut;
    /**
     * System.nanoTime reference that the timeout in next() is measured from.
     */
    private final long startNanos;

    public SQLServerBulkCSVFileRecordExt(
            BulkLoadProcessor bulkLoadProcessor,
            long startNanos
    ) throws SQLServerException {
        // The terminator is quoted so regex characters such as '|' split literally; false means
        // the first line is data, not column names.
        super(bulkLoadProcessor.filePath.toString(),
                bulkLoadProcessor.encoding, Pattern.quote("" + bulkLoadProcessor.fieldTerminator),
                false
        );
        this.bulkLoadProcessor = bulkLoadProcessor;
        this.startNanos = startNanos;
    }

    @Override
    public boolean next() throws SQLServerException {
        // The first call wraps the metadata and skips the timeout check; any later call returns
        // false and sets timedOut once the elapsed time exceeds the timeout.
        if (rowNumber == 0) {
            wrapMetadata();
        } else if (Duration.ofNanos(System.nanoTime() - startNanos)
                .compareTo(bulkLoadProcessor.timeout) > 0) {
            timedOut = true;
            return false;
        }
        // Skips ahead on the first call: with firstRow 3, rows 1 and 2 are read unconverted, row 3
        // is converted, and the loop stops at rowNumber 3.
        if (rowNumber == 0 && bulkLoadProcessor.firstRow > 1) {
            boolean result = true;
            while (bulkLoadProcessor.firstRow > rowNumber && result) {
                result = nextImpl();
            }
            return result;
        }
        return nextImpl();
    }

    private void wrapMetadata() {
        // Without metadata nothing is wrapped, so no error column can be reported.
        if (columnMetadata == null) {
            return;
        }
        columnMetadata = new ColumnMetadataTreeMap<>(columnMetadata);
    }

    private boolean nextImpl() throws SQLServerException {
        // Unless the load is a single transaction, reaching a multiple of batchSize marks the
        // previous rows as written: with batchSize 100, rowsWritten becomes 100 on the call after
        // the hundredth row.
        if (!bulkLoadProcessor.singleTransaction && rowsProcessed > 0
                && rowsProcessed % bulkLoadProcessor.batchSize == 0) {
            rowsWritten = rowsProcessed;
            if (LOG.isDebugEnabled()) {
                LOG.debug("Rows written is {}", rowsWritten);
            }
        }
        rowNumber++;
        // A null or non-positive lastRow means no limit; with lastRow 10 the eleventh read stops
        // the load.
        if (bulkLoadProcessor.lastRow != null && bulkLoadProcessor.lastRow > 0 && rowNumber > bulkLoadProcessor.lastRow) {
            return false;
        }
        boolean result = super.next();
        if (!result) {
            return false;
        }
        if (bulkLoadProcessor.firstRow > rowNumber) {
            // No need to convert row contents for skipped rows
            return true;
        }
        // Converts eagerly; a null result records the error and ends the load.
        currentRowData = getRowData(true);
        return currentRowData != null;
    }

    @Override
    public Object[] getRowData() {
        return getRowData(false);
    }

    /**
     * force skips the cache; rowsProcessed grows only when conversion succeeds.
     */
    Object[] getRowData(boolean force) {
        if (!force && currentRowData != null) {
            return currentRowData;
        }
        try {
            Object[] rowData = super.getRowData();
            rowsProcessed++;
            return rowData;
        } catch (SQLServerException serverExc) {
            errorLine = rowNumber;
            errorMessage = serverExc.getMessage();
            // A column, and so an offset, is known only if the failure happened while the metadata
            // entries were being iterated.
            if (currentMetadataColumn != null) {
                errorIndex = extractErrorIndex();
            }
            return null;
        }
    }

    /**
     * Sums the lengths of the fields before the failing column plus one per column: for fields
     * "ab", "c" and a failing third column, 3 + 3 gives 6, the 1-based start of the third field.
     * The first column returns 0, which isErrorIndexDetected reports as not detected.
     */
    private int extractErrorIndex() {
        if (currentMetadataColumn == 1) {
            return 0;
        }
        try {
            // Reads the superclass's private currentRow by reflection; any failure is logged at
            // debug level and gives -1.
            Field currentRowField = Class.forName("com.microsoft.sqlserver.jdbc.SQLServerBulkCSVFileRecord")
                    .getDeclaredField("currentRow");
            currentRowField.setAccessible(true);
            @SuppressWarnings("unchecked") List<String> currentLine = (List<String>) currentRowField.get(this);
            // Lengths of the preceding fields plus one separator per field
            return currentLine.stream()
                    .limit(currentMetadataColumn - 1)
                    .mapToInt(String::length)
                    .sum() + currentMetadataColumn;
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Failed to get character number at row " + rowNumber, e);
            }
            return -1;
        }
    }

    void applyRowsWritten() {
        // Marks every processed row as written.
        rowsWritten = rowsProcessed;
    }

    int getTotalRowsRead() {
        return rowNumber;
    }

    int getTotalRowsProcessed() {
        return rowsProcessed;
    }

    int getTotalRowsWritten() {
        return rowsWritten;
    }

    public boolean isErrorLineDetected() {
        return errorLine > 0;
    }

    public int getErrorLine() {
        return errorLine;
    }

    public boolean isErrorColumnDetected() {
        return errorLine > 0 && currentMetadataColumn != null;
    }

    public String getErrorColumn() {
        if (errorLine == 0 || currentMetadataColumn == null) {
            return null;
        }
        // currentMetadataColumn is the 1-based column key, which getColumnName resolves to the
        // column's name.
        return getColumnName(currentMetadataColumn);
    }

    public boolean isErrorMessageDetected() {
        return errorMessage != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isErrorIndexDetected() {
        return errorIndex > 0;
    }

    public int getErrorIndex() {
        return errorIndex;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    /**
     * A TreeMap copy that keeps entries in column order. entrySet is built once and cached; its
     * iterator stores each key it hands out in currentMetadataColumn and clears it when exhausted,
     * so a conversion that throws mid-iteration leaves the failing column recorded.
     */
    private class ColumnMetadataTreeMap<V> extends TreeMap<Integer, V> {
        private Set<Map.Entry<Integer, V>> entries;

        public ColumnMetadataTreeMap(Map<? extends Integer, ? extends V> metadataToDecorate) {
            super(metadataToDecorate);
        }

        @Override
        public Set<Map.Entry<Integer, V>> entrySet() {
            if (entries != null) {
                return entries;
            }
            entries = new LinkedHashSet<Map.Entry<Integer, V>>(super.entrySet()) {
                @Override
                public Iterator<Map.Entry<Integer, V>> iterator() {
                    Iterator<Map.Entry<Integer, V>> delegate = super.iterator();
                    return new Iterator<Map.Entry<Integer, V>>() {
                        @Override
                        public boolean hasNext() {
                            boolean result = delegate.hasNext();
                            if (!result) {
                                currentMetadataColumn = null;
                            }
                            return result;
                        }

                        @Override
                        public Map.Entry<Integer, V> next() {
                            Map.Entry<Integer, V> result = delegate.next();
                            currentMetadataColumn = result.getKey();
                            return result;
                        }
                    };
                }
            };
            return entries;
        }
    }
}
