/*
 * Binds Timestamp values with a UTC calendar, so the driver converts them as UTC rather than in
 * the JVM default zone. Every other value goes through the inherited binding.
 */
package com.zenrelor.agent.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Binds Timestamp parameters of TIMESTAMP type using a UTC calendar.
 */
class UtcTimestampParameterSetter extends DefaultParameterSetter {

    UtcTimestampParameterSetter(Object[] params) {
        super(params);
    }

    @Override
    protected void doSetValue(PreparedStatement ps, int parameterPosition, Object argValue) throws SQLException {
        // A driver without parameter metadata gets every Timestamp bound as UTC. Otherwise only
        // parameters declared as Types.TIMESTAMP do, so a TIMESTAMP_WITH_TIMEZONE parameter takes
        // the inherited path.
        if (argValue instanceof Timestamp &&
                (!isParameterMetaDataSupported(ps) || getCachedMetaData(ps).getParameterType(parameterPosition) == Types.TIMESTAMP)) {
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            Calendar calendar = Calendar.getInstance(timeZone);
            ps.setTimestamp(parameterPosition, (Timestamp) argValue, calendar);
        } else {
            super.doSetValue(ps, parameterPosition, argValue);
        }
    }
}
