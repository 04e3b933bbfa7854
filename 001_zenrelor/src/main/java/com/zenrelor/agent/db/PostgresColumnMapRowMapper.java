/*
 * Reads PostgreSQL timestamp columns. A plain "timestamp" column (without time zone) is fetched as
 * LocalDateTime and formatted as text, so no zone conversion applies. Any other Timestamp-class
 * column, such as timestamptz, is read with a UTC calendar and returned as a Timestamp. Every
 * other column uses the generic mapping.
 */
package com.zenrelor.agent.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.TimeZone;

public class PostgresColumnMapRowMapper extends GenericColumnMapRowMapper {
    public PostgresColumnMapRowMapper(int maxBlobSize) {
        super(maxBlobSize);
    }

    @Override
    protected Object getColumnValue(ResultSet rs, int index) throws SQLException {
        String metaDataClassName = rs.getMetaData().getColumnClassName(index);
        if ("java.sql.Timestamp".equals(metaDataClassName)) {
            String columnTypeName = rs.getMetaData().getColumnTypeName(index);
            if ("timestamp".equalsIgnoreCase(columnTypeName)) {
                LocalDateTime localDateTime = rs.getObject(index, LocalDateTime.class);
                // SQL NULL returns null before formatting, since formatting a null value would
                // throw.
                if (localDateTime == null) return null;
                return localDateTime.format(LOCAL_DATETIME_FORMAT);
            } else {
                TimeZone timeZone = TimeZone.getTimeZone("UTC");
                Calendar calendar = Calendar.getInstance(timeZone);
                return rs.getTimestamp(index, calendar);
            }
        }
        return super.getColumnValue(rs, index);
    }
}
