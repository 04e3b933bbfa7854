/*
 * Changes how some SQL Server column types are read before falling back to the generic mapper: bit
 * becomes 1 or 0, timestamps are read in UTC and datetime2 values are rounded to the column's
 * scale, and datetimeoffset becomes its UTC timestamp.
 */
package com.zenrelor.agent.db;

import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Calendar;
import java.util.TimeZone;

import microsoft.sql.DateTimeOffset;

public class SqlServerColumnMapRowMapper extends GenericColumnMapRowMapper {

    public SqlServerColumnMapRowMapper(int maxBlobSize) {
        super(maxBlobSize);
    }

    @Override
    protected Object getColumnValue(final ResultSet rs, final int index) throws SQLException {
        final String metaDataClassName = rs.getMetaData().getColumnClassName(index);
        if ("bit".equalsIgnoreCase(rs.getMetaData().getColumnTypeName(index))) {
            final boolean value = rs.getBoolean(index);
            // getBoolean returns false for SQL NULL, so wasNull tells a real 0 from a NULL.
            if (rs.wasNull()) {
                return null;
            }
            return value ? 1 : 0;
        }
        if ("java.sql.Timestamp".equals(metaDataClassName)) {
            // A UTC calendar makes the driver read the stored wall-clock value as UTC instead of
            // in the JVM's default zone.
            final TimeZone timeZone = TimeZone.getTimeZone("UTC");
            final Calendar calendar = Calendar.getInstance(timeZone);
            final Timestamp ts = rs.getTimestamp(index, calendar);
            if (ts == null) {
                return null;
            }
            if (rs.getMetaData().getColumnTypeName(index).equals("datetime2")) {
                final int fractionalSecondsDigits = rs.getMetaData().getScale(index);
                // With scale 3 the divider is 10^6: nanos 123456789 round to 123000000, and nanos
                // 999600000 round to 10^9, which Instant.ofEpochSecond carries into the next
                // second.
                if (fractionalSecondsDigits < 9) {
                    final long divider = BigInteger.TEN.pow(9 - fractionalSecondsDigits).intValue();
                    final Instant instant = ts.toInstant();
                    return Timestamp.from(Instant.ofEpochSecond(
                            instant.getEpochSecond(), Math.round((double) instant.getNano() / divider) * divider
                    ));
                }
            }
            return ts;
        }
        
        if ("microsoft.sql.DateTimeOffset".equalsIgnoreCase(metaDataClassName)) {
            // Convert the date with time zone to the UTC timestamp
            final DateTimeOffset offset = (DateTimeOffset) rs.getObject(index);

            // The DateTimeOffset's timestamp is its UTC instant, so the offset is not kept.
            return offset == null ? null : offset.getTimestamp();
        }
        
        return super.getColumnValue(rs, index);
    }

}
