/*
 * Adjusts how MySQL columns are read on top of the generic column mapping. DATETIME timestamps and
 * LocalDateTime values become formatted local date-time strings, and YEAR columns that the driver
 * returns as a Date become integers. Every other value is returned exactly as the superclass
 * produced it.
 */
package com.zenrelor.agent.db;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.TimeZone;

public class MySqlColumnMapRowMapper extends GenericColumnMapRowMapper {
    public MySqlColumnMapRowMapper(int maxBlobSize) {
        super(maxBlobSize);
    }

    @Override
    protected Object getColumnValue(ResultSet rs, int index) throws SQLException {
        Object value = super.getColumnValue(rs, index);
        // The base value only picks the branch. A DATETIME column is read again with a UTC
        // calendar and turned back into a UTC wall-clock time, so the JVM default zone cannot
        // shift the text. Other Timestamp columns keep the superclass's Timestamp.
        if (value instanceof Timestamp) {
            String columnTypeName = rs.getMetaData().getColumnTypeName(index);
            if ("datetime".equalsIgnoreCase(columnTypeName)) {
                TimeZone timeZone = TimeZone.getTimeZone("UTC");
                Calendar calendar = Calendar.getInstance(timeZone);
                Timestamp ts = rs.getTimestamp(index, calendar);
                return ts.toInstant().atZone(timeZone.toZoneId()).toLocalDateTime().format(LOCAL_DATETIME_FORMAT);
            }
        } else if (value instanceof LocalDateTime localDateTime) {
            return localDateTime.format(LOCAL_DATETIME_FORMAT);
        } else if (value instanceof Date) {
            String columnTypeName = rs.getMetaData().getColumnTypeName(index);
            // For a YEAR column, getInt returns the bare year number in place of a full Date.
            if ("year".equalsIgnoreCase(columnTypeName)) {
                return rs.getInt(index);
            }
        }
        return value;
    }
}
