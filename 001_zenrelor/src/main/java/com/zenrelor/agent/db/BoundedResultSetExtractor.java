/*
 * Stops row extraction after maxRows rows and skips rows numbered below firstRow.
 */
package com.zenrelor.agent.db;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class BoundedResultSetExtractor<T> extends MeteringRowMapperResultSetExtractor<T> {
    private final int maxRows;

    private final int firstRow;

    public BoundedResultSetExtractor(RowMapper<T> rowMapper, int rowsExpected, int maxRows, int firstRow) {
        super(rowMapper, rowsExpected);
        this.maxRows = maxRows;
        this.firstRow = firstRow;
    }

    @Override
    protected boolean shouldStop(ResultSet rs, int rowNum, int count) {
        // A maxRows of zero or less means no limit. With maxRows 10, extraction stops once count
        // reaches 10.
        return maxRows > 0 && count >= maxRows;
    }

    @Override
    protected boolean shouldSkip(ResultSet rs, int rowNum) {
        return rowNum < firstRow;
    }
}
