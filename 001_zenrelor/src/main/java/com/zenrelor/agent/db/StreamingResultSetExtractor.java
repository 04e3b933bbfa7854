/*
 * Streams a JDBC result set into a row encoder and returns how many rows it emitted. The encoder
 * first receives the column metadata, then the optional head callback runs. Each row is skipped,
 * or mapped and encoded, or it ends the loop, then the optional tail callback runs. Two SQL trace
 * lines record the time to the first row and the time for all rows.
 */
package com.zenrelor.agent.db;

import com.zenrelor.agent.doctor.Timing;
import com.zenrelor.agent.http.IOCallback;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.Assert;

public class StreamingResultSetExtractor<T> implements ResultSetExtractor<Integer> {
    private static final Logger SQL = LoggerFactory.getLogger("SQL");

    private final RowMapper<T> rowMapper;
    private final RowEncoder<T> rowEncoder;
    private final IOCallback head;
    private final IOCallback tail;
    /**
     * Zero or a negative value means no limit, because shouldStop only applies the limit when
     * maxRows > 0.
     */
    private final int maxRows;
    /**
     * Zero-based index of the first row to emit. Earlier rows are read but neither mapped nor
     * counted.
     */
    private final int firstRow;
    /**
     * When true, rows are still read and counted but never mapped or encoded, so the timings show
     * the cost of reading alone.
     */
    private boolean benchmarkOnly = false;

    public StreamingResultSetExtractor(RowMapper<T> rowMapper, IOCallback head, RowEncoder<T> rowEncoder, IOCallback tail, int maxRows, int firstRow) {
        Assert.notNull(rowMapper, "RowMapper is required");
        this.rowMapper = rowMapper;
        this.rowEncoder = rowEncoder;
        this.head = head;
        this.tail = tail;
        this.maxRows = maxRows;
        this.firstRow = firstRow;
    }

    public void setBenchmarkOnly(boolean benchmarkOnly) {
        this.benchmarkOnly = benchmarkOnly;
    }

    /**
     * Compares the number of emitted rows, not rowNum, with the limit. It is called after
     * rs.next() has already moved to the next row.
     */
    protected boolean shouldStop(ResultSet rs, int rowNum, int count) {
        return maxRows > 0 && count >= maxRows;
    }

    protected boolean shouldSkip(ResultSet rs, int rowNum) {
        return rowNum < firstRow;
    }

    @Override
    public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
        try {
            rowEncoder.consumeMetadata(rs.getMetaData());
            if (head != null) head.run();
            int rowNum = 0;
            int count = 0;
            Timing allRows = new Timing();
            // This local timer hides the firstRow field. The skip test still reads the field
            // through shouldSkip.
            Timing firstRow = new Timing();
            // With firstRow 2 and maxRows 3, rows 0 and 1 are skipped and rows 2, 3 and 4 are
            // encoded as indices 0, 1 and 2. The loop then stops at the next row, and the method
            // returns 3.
            while (rs.next() && !shouldStop(rs, rowNum, count)) {
                if (!shouldSkip(rs, rowNum)) {
                    if (!benchmarkOnly) {
                        // The encoder receives the emitted-row index, which starts at 0 after any
                        // skipped rows. The mapper receives rowNum, the row's position in the
                        // result set.
                        rowEncoder.encode(count, rowMapper.mapRow(rs, rowNum));
                    }
                    count++;
                }
                // rowNum counts every row read, skipped or not, so the first-row time is logged
                // once, after the first row read.
                if (++rowNum <= 1) {
                    SQL.trace("EXTRACT FIRST ROW {} sec", firstRow.elapsed());
                }
            }
            if (SQL.isTraceEnabled()) SQL.trace("EXTRACT ALL ROWS: {} sec {} rows", allRows.elapsed(), count);
            if (tail != null) tail.run();
            return count;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
