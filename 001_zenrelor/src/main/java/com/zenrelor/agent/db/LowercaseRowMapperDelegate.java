/*
 * Wraps another row mapper and rewrites each mapped row into a new insertion-ordered map with
 * lowercased keys, leaving the values untouched.
 */
package com.zenrelor.agent.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

/**
 * Lowercases the column names of every row mapped by the delegate. Keys that differ only in case
 * collapse into one: the later value wins, and the key keeps its first position.
 */
public class LowercaseRowMapperDelegate implements RowMapper<Map<String, Object>> {
    private final RowMapper<Map<String, Object>> delegate;

    public LowercaseRowMapperDelegate(RowMapper<Map<String, Object>> delegate) {
        this.delegate = delegate;
    }

    @Override
    public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
        Map<String, Object> row = delegate.mapRow(rs, rowNum);
        // A null row from the delegate is passed through unchanged.
        if (row == null) {
            return null;
        }
        // The LinkedHashMap keeps the delegate's column order; ID=1 followed by id=2 gives a
        // single id=2 in the first position.
        Map<String, Object> result = new LinkedHashMap<>();
        row.forEach((key, value) -> result.put(key.toLowerCase(), value));
        return result;
    }
}
