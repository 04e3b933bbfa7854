package com.zenrelor.agent.db;

import com.zenrelor.agent.doctor.Timing;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.Assert;

/**
 * Maps every row into a list, like Spring's row mapper extractor, and adds hooks to skip or stop
 * rows. With SQL trace logging on, it times the first row and all rows.
 */
public class MeteringRowMapperResultSetExtractor<T> implements ResultSetExtractor<List<T>> {
    private static final Logger SQL = LoggerFactory.getLogger("SQL");

    private final RowMapper<T> rowMapper;

    private final int rowsExpected;

    private boolean benchmarkOnly = false;

    /**
     * Create a new instance of the {@link MeteringRowMapperResultSetExtractor} class.
     *
     * @param rowMapper the {@link RowMapper} which creates an object for each row
     */
    public MeteringRowMapperResultSetExtractor(RowMapper<T> rowMapper) {
        this(rowMapper, 0);
    }

    /**
     * Create a new instance of the {@link MeteringRowMapperResultSetExtractor} class.
     *
     * @param rowMapper    the {@link RowMapper} which creates an object for each row
     * @param rowsExpected the number of expected rows (just used for optimized collection handling)
     */
    public MeteringRowMapperResultSetExtractor(RowMapper<T> rowMapper, int rowsExpected) {
        Assert.notNull(rowMapper, "RowMapper is required");
        this.rowMapper = rowMapper;
        this.rowsExpected = rowsExpected;
    }

    /**
     * If set to true, does not produce any output, only reads all rows from resultset during execution
     */
    public void setBenchmarkOnly(boolean benchmarkOnly) {
        this.benchmarkOnly = benchmarkOnly;
    }

    /**
     * Called after rs.next() has already advanced, so the row that triggers a stop is fetched but
     * never mapped. count is the number of rows kept so far.
     */
    protected boolean shouldStop(ResultSet rs, int rowNum, int count) {
        return false;
    }

    /**
     * Skipped rows still advance rowNum, so the mapper sees the number of rows read, not rows
     * kept.
     */
    protected boolean shouldSkip(ResultSet rs, int rowNum) {
        return false;
    }

    @Override
    public List<T> extractData(ResultSet rs) throws SQLException {
        // rowsExpected only presizes the list and never limits reading.
        List<T> results = (this.rowsExpected > 0 ? new ArrayList<T>(this.rowsExpected) : new ArrayList<T>());
        int rowNum = 0;
        int count = 0;
        Timing allRows = new Timing();
        Timing firstRow = new Timing();
        while (rs.next() && !shouldStop(rs, rowNum, count)) {
            if (!shouldSkip(rs, rowNum)) {
                // In benchmark mode rows are still read and counted, but the returned list stays
                // empty.
                if (!benchmarkOnly) {
                    results.add(this.rowMapper.mapRow(rs, rowNum));
                }
                count++;
            }
            rowNum++;
            // Traced once, after the first row read, whether it was skipped or kept.
            if (rowNum <= 1) {
                SQL.trace("EXTRACT FIRST ROW {} sec", firstRow.elapsed());
            }
        }
        if (SQL.isTraceEnabled()) {
            SQL.trace("EXTRACT ALL ROWS: {} sec {} rows", allRows.elapsed(), count);
        }

        return results;
    }
}
