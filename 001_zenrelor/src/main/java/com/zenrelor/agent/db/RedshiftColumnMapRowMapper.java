/*
 * Reads Redshift timestamp columns. A plain "timestamp" column is fetched as a Timestamp and
 * formatted with this class's own microsecond pattern. Any other Timestamp-class column is read
 * with a UTC calendar and returned as a Timestamp. Every other column uses the generic mapping.
 */
package com.zenrelor.agent.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.TimeZone;

public class RedshiftColumnMapRowMapper extends GenericColumnMapRowMapper {
    /**
     * Always prints six fraction digits: a time one and a half seconds past the minute prints as
     * :01.500000, and any digits beyond microseconds are dropped.
     */
    private static final DateTimeFormatter LOCAL_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");

    public RedshiftColumnMapRowMapper(int maxBlobSize) {
        super(maxBlobSize);
    }

    @Override
    protected Object getColumnValue(ResultSet rs, int index) throws SQLException {
        String metaDataClassName = rs.getMetaData().getColumnClassName(index);
        if ("java.sql.Timestamp".equals(metaDataClassName)) {
            String columnTypeName = rs.getMetaData().getColumnTypeName(index);
            if ("timestamp".equalsIgnoreCase(columnTypeName)) {
                Timestamp dateValue = rs.getObject(index, Timestamp.class);
                // SQL NULL returns null before the conversion, which would otherwise throw on a
                // null Timestamp.
                if (dateValue == null) return null;
                LocalDateTime localDateTime = dateValue.toLocalDateTime();
                return localDateTime.format(LOCAL_FORMAT);
            } else {
                TimeZone timeZone = TimeZone.getTimeZone("UTC");
                Calendar calendar = Calendar.getInstance(timeZone);
                return rs.getTimestamp(index, calendar);
            }
        }
        return super.getColumnValue(rs, index);
    }
}
