/*
 * Maps Oracle result columns to plain Java values. Object-type (STRUCT) columns become StructValue
 * trees and collection (ARRAY) columns become ArrayValue trees, with nested structs and arrays
 * unwrapped recursively. Oracle TIMESTAMP and DATE columns are read with a UTC calendar, and XML
 * columns are read as strings. Attribute names and element types come from the shared
 * SqlTypeMetadataCache. Every other column falls back to the generic mapper.
 */
package com.zenrelor.agent.db;

import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import oracle.jdbc.OracleArray;
import oracle.jdbc.OracleStruct;
import oracle.jdbc.OracleTypeMetaData;

import org.springframework.util.Assert;

public final class OracleColumnMapRowMapper extends GenericColumnMapRowMapper {
    private final SqlTypeMetadataCache typeMetadataCache;

    public OracleColumnMapRowMapper(int maxBlobSize, SqlTypeMetadataCache typeMetadataCache) {
        super(maxBlobSize);
        Assert.notNull(typeMetadataCache, "Oracle type metadata cache cannot be null");
        this.typeMetadataCache = typeMetadataCache;
    }

    @Override
    public Object unwrapSqlValue(Object value, int sqlType) throws SQLException {
        switch (sqlType) {
            case Types.STRUCT:
                return structValue((OracleStruct) value);
            case Types.ARRAY:
                return arrayValue((OracleArray) value);
            default:
                return super.unwrapSqlValue(value, sqlType);
        }
    }

    @Override
    protected Object getColumnValue(ResultSet rs, int index) throws SQLException {
        ResultSetMetaData metadata = rs.getMetaData();
        int sqlType = metadata.getColumnType(index);
        // The column's JDBC type is checked before its class name, so STRUCT and ARRAY columns
        // never reach the timestamp logic. Their objects are cast to the Oracle driver types.
        if (sqlType == Types.STRUCT) {
            return structValue((OracleStruct) rs.getObject(index));
        } else if (sqlType == Types.ARRAY) {
            return arrayValue((OracleArray) rs.getObject(index));
        }
        String className = metadata.getColumnClassName(index);
        // A DATE column reported as java.sql.Timestamp gets the same UTC read as a TIMESTAMP
        // column.
        if ("oracle.sql.TIMESTAMP".equals(className)
                || ("java.sql.Timestamp".equals(className) && "DATE".equals(metadata.getColumnTypeName(index)))) {
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            Calendar calendar = Calendar.getInstance(timeZone);
            return rs.getTimestamp(index, calendar);
        } else if ("java.sql.SQLXML".equals(className)) {
            return rs.getString(index);
        }
        return super.getColumnValue(rs, index);
    }

    private StructValue structValue(OracleStruct struct) throws SQLException {
        if (struct == null) {
            return null;
        }
        // Metadata is looked up from the fetched value itself. It supplies the attribute names and
        // JDBC types that the raw attribute array lacks.
        OracleTypeMetaData.Struct structMetadata = (OracleTypeMetaData.Struct) typeMetadataCache.getMetadata(struct);
        ResultSetMetaData attributeMetadata = structMetadata.getMetaData();

        Object[] attributeValues = struct.getAttributes();
        Map<String, Object> map = Maps.newLinkedHashMapWithExpectedSize(attributeValues.length);
        // JDBC metadata is 1-based, so attribute i uses metadata column i + 1. A LinkedHashMap
        // keeps the attributes in declaration order.
        for (int i = 0; i < attributeValues.length; i++) {
            Object value = attributeValues[i];
            int sqlType = attributeMetadata.getColumnType(i + 1);
            map.put(attributeMetadata.getColumnName(i + 1), unwrapSqlValue(value, sqlType));
        }
        return new StructValue(map);
    }

    private ArrayValue arrayValue(OracleArray array) throws SQLException {
        if (array == null) {
            return null;
        }
        OracleTypeMetaData.Array arrayMetadata = (OracleTypeMetaData.Array) typeMetadataCache.getMetadata(array);
        Object[] elementValues = (Object[]) array.getArray();
        int elementSqlType = arrayMetadata.getBaseType();
        // Only STRUCT or ARRAY elements need unwrapping, and they are replaced in place in the
        // array that getArray returned. Scalar elements are kept as the driver returned them.
        if (elementSqlType == Types.STRUCT || elementSqlType == Types.ARRAY) {
            for (int i = 0; i < elementValues.length; i++) {
                elementValues[i] = unwrapSqlValue(elementValues[i], elementSqlType);
            }
        }
        return new ArrayValue(elementValues);
    }
}
