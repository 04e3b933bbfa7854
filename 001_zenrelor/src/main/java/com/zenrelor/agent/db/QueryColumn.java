/*
 * Holds a snapshot of one result-set column's metadata, serialized by Jackson with snake_case
 * names. For example, typeName is written as type_name and autoIncrement as auto_increment. The
 * metadata constructor copies every field for a 1-based column index. The no-argument constructor
 * leaves all fields at their defaults (null, 0 or false).
 */
package com.zenrelor.agent.db;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class QueryColumn {
    private String name;
    private String label;
    private String typeName;
    private String className;
    /**
     * Holds the java.sql.Types code returned by getColumnType.
     */
    private int typeId;
    private boolean autoIncrement;
    private boolean nullable;
    private int displaySize;
    private int precision;
    private int scale;

    /**
     * index is 1-based like all ResultSetMetaData calls. Any SQLException from the driver
     * propagates and leaves no partial object.
     */
    public QueryColumn(ResultSetMetaData rsmd, int index) throws SQLException {
        this.name = rsmd.getColumnName(index);
        // Only columnNoNulls counts as non-nullable, so a driver answer of columnNullableUnknown
        // is stored as nullable.
        this.nullable = rsmd.isNullable(index) != ResultSetMetaData.columnNoNulls;
        this.displaySize = rsmd.getColumnDisplaySize(index);
        this.precision = rsmd.getPrecision(index);
        this.scale = rsmd.getScale(index);
        this.typeName = rsmd.getColumnTypeName(index);
        this.typeId = rsmd.getColumnType(index);
        this.label = rsmd.getColumnLabel(index);
        this.autoIncrement = rsmd.isAutoIncrement(index);
        this.className = rsmd.getColumnClassName(index);
    }

    public QueryColumn() {
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getTypeName() {
        return typeName;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public boolean isNullable() {
        return nullable;
    }

    public int getDisplaySize() {
        return displaySize;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getClassName() {
        return className;
    }
}
