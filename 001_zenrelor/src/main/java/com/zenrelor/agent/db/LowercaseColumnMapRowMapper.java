/*
 * Overrides only the key hook of Spring's column map mapper; Locale.ROOT keeps the lowercasing the
 * same under every default locale.
 */
package com.zenrelor.agent.db;

import java.util.Locale;

import org.springframework.jdbc.core.ColumnMapRowMapper;

/**
 * Maps a row to a column map whose keys are the column labels in lower case, e.g. "TABLE_SCHEM"
 * becomes "table_schem".
 */
public class LowercaseColumnMapRowMapper extends ColumnMapRowMapper {

    @Override
    protected String getColumnKey(String columnName) {
        return columnName.toLowerCase(Locale.ROOT);
    }
}
