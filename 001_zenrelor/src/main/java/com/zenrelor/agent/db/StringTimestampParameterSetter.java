/*
 * Hooks into the parent setter's per-value step. Each String argument first triggers a parameter
 * type lookup through getCachedMetaData, and only a TIMESTAMP or TIMESTAMP_WITH_TIMEZONE answer
 * changes the binding.
 */
package com.zenrelor.agent.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Binds String values of parameters declared TIMESTAMP through setObject with the TIMESTAMP type,
 * so the driver converts the text (e.g. "2024-01-31 12:00:00") instead of sending a character
 * value that the database would refuse for a timestamp column. Other values take the default path.
 */
class StringTimestampParameterSetter extends DefaultParameterSetter {

    StringTimestampParameterSetter(Object[] params) {
        super(params);
    }

    @Override
    protected void doSetValue(PreparedStatement ps, int parameterPosition, Object argValue) throws SQLException {
        // The type check runs only for String values, so other arguments never cost a metadata
        // lookup.
        if (argValue instanceof String && isTimestampParameter(ps, parameterPosition)) {
            ps.setObject(parameterPosition, argValue, Types.TIMESTAMP);
        } else {
            super.doSetValue(ps, parameterPosition, argValue);
        }
    }

    private boolean isTimestampParameter(PreparedStatement ps, int parameterPosition) throws SQLException {
        try {
            if (!isParameterMetaDataSupported(ps)) {
                return false;
            }
            int type = getCachedMetaData(ps).getParameterType(parameterPosition);
            // Both timestamp parameters without a time zone and those with one take the TIMESTAMP
            // binding.
            return type == Types.TIMESTAMP || type == Types.TIMESTAMP_WITH_TIMEZONE;
        } catch (SQLException e) {
            // Some drivers give no parameter types for plain statements: bind as given.
            return false;
        }
    }
}
