/*
 * Supplies the Oracle lookups that SqlTypeMetadataCache delegates to. The first two read the SQL
 * type name or the metadata from a fetched STRUCT or ARRAY value. The third fetches type metadata
 * by name through the connection's database metadata, for parameters that have only a type name.
 */
package com.zenrelor.agent.db;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleArray;
import oracle.jdbc.OracleDatabaseMetaData;
import oracle.jdbc.OracleStruct;

public final class OracleTypeMetadataCache extends SqlTypeMetadataCache {
    @Override
    protected String getTypeNameFromValue(Object value) throws SQLException {
        if (value instanceof OracleStruct) {
            return ((OracleStruct) value).getSQLTypeName();
        } else if (value instanceof OracleArray) {
            return ((OracleArray) value).getSQLTypeName();
        }
        // Any value that is not a named Oracle STRUCT or ARRAY is rejected with
        // IllegalArgumentException.
        throw new IllegalArgumentException("Value must be a named Oracle STRUCT or ARRAY to extract SQL type name");
    }

    @Override
    protected Object retrieveMetadataForValue(Object value) throws SQLException {
        if (value instanceof OracleStruct) {
            return ((OracleStruct) value).getOracleMetaData();
        } else if (value instanceof OracleArray) {
            return ((OracleArray) value).getOracleMetaData();
        }
        throw new IllegalArgumentException("Value must be an Oracle STRUCT or ARRAY to extract SQL type metadata");
    }

    @Override
    protected Object retrieveMetadataByName(Connection connection, String typeName) throws SQLException {
        // The cast requires getMetaData to return the Oracle driver's OracleDatabaseMetaData.
        OracleDatabaseMetaData dbMetadata = (OracleDatabaseMetaData) connection.getMetaData();
        return dbMetadata.getOracleTypeMetaData(typeName);
    }
}
