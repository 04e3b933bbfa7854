/*
 * Maps each row to a column-label map as Spring's ColumnMapRowMapper does, except that SQLXML
 * columns come back as their text. It also offers unwrapSqlValue, which turns Blob and Clob values
 * into a byte array or String, refusing any LOB longer than maxBlobSize.
 */
package com.zenrelor.agent.db;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Types;
import java.time.format.DateTimeFormatter;

import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.util.Assert;

/**
 * @see org.springframework.jdbc.core.ColumnMapRowMapper#getColumnValue(ResultSet, int) ColumnMapRowMapper.getColumnValue for types that do not apply here.
 */
public class GenericColumnMapRowMapper extends ColumnMapRowMapper {
    /**
     * Six fractional digits give microsecond precision; the field is protected so subclasses can
     * share it.
     */
    protected static final DateTimeFormatter LOCAL_DATETIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");
    private final int maxBlobSize;

    public GenericColumnMapRowMapper(int maxBlobSize) {
        // Zero or negative limits are rejected at construction.
        Assert.isTrue(maxBlobSize > 0, "maxBlobSize should be a positive integer");
        this.maxBlobSize = maxBlobSize;
    }

    public Object unwrapSqlValue(Object value, int sqlType) throws SQLException {
        if (value instanceof Blob) {
            Blob blob = (Blob) value;
            int size = (int) blob.length();
            // A LOB exactly maxBlobSize long is still accepted. The limit counts bytes for BLOBs
            // and characters for CLOBs.
            if (size > maxBlobSize) {
                throw new IllegalArgumentException("Cannot retrieve BLOBs larger than " + maxBlobSize);
            }
            // LOB positions are 1-based, so reading from 1 for size units returns the whole value.
            return blob.getBytes(1, size);
        } else if (value instanceof Clob) {
            Clob clob = (Clob) value;
            long size = clob.length();
            if (size > maxBlobSize) {
                throw new IllegalArgumentException("Cannot retrieve CLOBs larger than " + maxBlobSize);
            }
            return clob.getSubString(1, (int) size);
        } else {
            return value;
        }
    }

    @Override
    protected Object getColumnValue(ResultSet rs, int index) throws SQLException {
        int columnType = rs.getMetaData().getColumnType(index);
        if (columnType == Types.SQLXML) {
            Object obj = rs.getObject(index);
            // Drivers that report SQLXML but return some other object have that object passed
            // through unchanged.
            if (obj instanceof SQLXML) {
                return ((SQLXML) obj).getString();
            } else {
                return obj;
            }
        } else {
            return super.getColumnValue(rs, index);
        }
    }
}
