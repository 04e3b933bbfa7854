/*
 * Binds statement parameters for Oracle, adding two things to the UTC timestamp binding of its
 * superclass. On callable statements, a Map whose "type" is "OUT" registers an output parameter.
 * ARRAY and STRUCT outputs also need their SQL type name in "data_type". Elsewhere, ArrayValue and
 * StructValue parameters are rebuilt as driver Array and Struct objects, and nested values are
 * built recursively. Attribute order and element types come from the shared SqlTypeMetadataCache.
 */
package com.zenrelor.agent.db;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;
import java.util.Map;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypeMetaData;

import org.springframework.util.Assert;

final class OracleParameterSetter extends UtcTimestampParameterSetter {
    private final SqlTypeMetadataCache typeMetadataCache;

    OracleParameterSetter(Object[] params, SqlTypeMetadataCache typeMetadataCache) {
        super(params);
        Assert.notNull(typeMetadataCache, "Oracle type metadata cache cannot be null");
        this.typeMetadataCache = typeMetadataCache;
    }

    @Override
    protected void doSetValue(PreparedStatement stmt, int position, Object value) throws SQLException {
        // The map keys read are "type", "jdbc_type", "data_type" and "index". A map not marked
        // OUT, or any map on a plain PreparedStatement, is bound by the superclass.
        if (stmt instanceof CallableStatement && value instanceof Map<?, ?> map) {
            if ("OUT".equals(map.get("type"))) {
                Integer sqlType = (Integer) map.get("jdbc_type");
                // Without "jdbc_type" the whole map goes to the superclass unchanged.
                if (sqlType == null) {
                    super.doSetValue(stmt, position, value);
                } else if (sqlType == Types.ARRAY || sqlType == Types.STRUCT) {
                    String typeName = (String) map.get("data_type");
                    if (typeName == null) {
                        throw new IllegalArgumentException("Invalid OUT parameter at position " + position
                                + ": missing data_type");
                    }
                    // "index" counts from zero, hence the index + 1 below. When it is absent,
                    // position - 1 makes the registered parameter equal to position. For example,
                    // position 3 with no index registers parameter 3.
                    Integer index = (Integer) map.get("index");
                    if (index == null) {
                        index = position - 1;
                    }
                    ((CallableStatement) stmt).registerOutParameter(index + 1, sqlType, typeName);
                } else {
                    // OUT parameters of any other JDBC type use the inherited registration.
                    registerOutParameter((CallableStatement) stmt, position, value);
                }
            } else {
                super.doSetValue(stmt, position, value);
            }
        } else {
            // Building driver objects needs the statement's own connection. The converted value is
            // then bound by the superclass like any other value.
            if (value instanceof ArrayValue) {
                value = createArray(stmt.getConnection(), (ArrayValue) value);
            } else if (value instanceof StructValue) {
                value = createStruct(stmt.getConnection(), (StructValue) value);
            }
            super.doSetValue(stmt, position, value);
        }
    }

    private Struct createStruct(Connection conn, StructValue structValue) throws SQLException {
        OracleTypeMetaData.Struct structMetadata = (OracleTypeMetaData.Struct) typeMetadataCache.getMetadata(conn,
                structValue.typeName());
        ResultSetMetaData attributeMetadata = structMetadata.getMetaData();
        // The type's metadata, not the input, decides the attribute count and order. Each slot is
        // filled by looking up the metadata column name in the StructValue elements.
        Object[] attributeValues = new Object[attributeMetadata.getColumnCount()];
        for (int i = 0; i < attributeValues.length; i++) {
            Object elementValue = structValue.elements().get(attributeMetadata.getColumnName(i + 1));
            attributeValues[i] = createNestedValue(conn, elementValue);
        }
        return conn.createStruct(structValue.typeName(), attributeValues);
    }

    private Array createArray(Connection conn, ArrayValue arrayValue) throws SQLException {
        Object[] elements = arrayValue.elements();
        OracleTypeMetaData.Array arrayMetadata = (OracleTypeMetaData.Array) typeMetadataCache.getMetadata(conn,
                arrayValue.typeName());
        int elementSqlType = arrayMetadata.getBaseType();
        // Only struct or array element types are rebuilt, into a new array that leaves the
        // caller's elements untouched. Scalar elements are passed through as given.
        if (elementSqlType == Types.STRUCT || elementSqlType == Types.ARRAY) {
            Object[] nestedElements = new Object[elements.length];
            for (int i = 0; i < elements.length; i++) {
                nestedElements[i] = createNestedValue(conn, elements[i]);
            }
            elements = nestedElements;
        }
        // The connection is unwrapped to OracleConnection so the array can be created from the
        // named Oracle collection type.
        return conn.unwrap(OracleConnection.class)
                .createOracleArray(arrayValue.typeName(), elements);
    }

    /**
     * This dispatch lets struct attributes and array elements nest to any depth. Plain values end
     * the recursion unchanged.
     */
    private Object createNestedValue(Connection conn, Object value) throws SQLException {
        if (value instanceof StructValue) {
            return createStruct(conn, (StructValue) value);
        } else if (value instanceof ArrayValue) {
            return createArray(conn, (ArrayValue) value);
        }
        return value;
    }
}
