/*
 * Collects every row of a JDBC result set into a list of column maps using the given row mapper,
 * and times the extraction. Both timers start before the loop: one is recorded as a span after the
 * first row is mapped, the other after the loop, with the row count attached.
 */
package com.zenrelor.agent.db;

import com.zenrelor.agent.doctor.Timing;
import com.zenrelor.agent.telemetry.trace.SpanOps;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.util.Assert;

public class GenericResultSetExtractor implements ResultSetExtractor<List<Map<String, Object>>> {
    private static final Logger SQL = LoggerFactory.getLogger("SQL");

    private final GenericColumnMapRowMapper rowMapper;

    public GenericResultSetExtractor(GenericColumnMapRowMapper rowMapper) {
        Assert.notNull(rowMapper, "RowMapper is required");
        this.rowMapper = rowMapper;
    }

    @Override
    public List<Map<String, Object>> extractData(ResultSet rs) throws SQLException, DataAccessException {
        List<Map<String, Object>> result = new ArrayList<>();
        int rowNum = 0;
        // The first-row time includes the first next() call as well as mapping row 0.
        Timing firstRow = new Timing(), allRows = new Timing();
        while (rs.next()) {
            result.add(rowMapper.mapRow(rs, rowNum));
            // The increment happens after mapping, so mapRow gets 0-based indexes, and this branch
            // runs only for the first row.
            if (++rowNum <= 1) {
                // first row
                if (SQL.isTraceEnabled()) {
                    SQL.trace("EXTRACT FIRST ROW {} sec", firstRow.elapsed());
                }
                SpanOps.addSpan(firstRow, "First row extract");
            }
        }
        if (SQL.isTraceEnabled()) {
            SQL.trace("EXTRACT ALL ROWS: {} sec, {} rows", allRows.elapsed(), rowNum);
        }
        // This span is recorded even for an empty result, with rows.count 0, while the first-row
        // span is never added.
        SpanOps.addSpan(allRows, "All rows extract", Attributes.of(AttributeKey.longKey("rows.count"), (long)rowNum));
        return result;
    }
}
