/*
 * Takes a snapshot of database and driver facts from JDBC metadata when built, and exposes them
 * read-only for JSON serialization.
 */
package com.zenrelor.agent.db;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Product and driver facts of a database, read once from the connection metadata and serialized
 * in snake_case, e.g. "product_name" and "driver_version".
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class DatabaseInfo {
    private final String productName;
    private final String productVersion;
    /**
     * Major and minor version numbers as ints, e.g. 15 and 4 for version 15.4.
     */
    private final int majorVersion;
    private final int minorVersion;
    private final String driverName;
    private final String driverVersion;
    private final String userName;
    private final boolean readOnly;

    /**
     * Every value is read in the constructor, so the metadata's connection must still be open; any
     * SQLException from the driver aborts construction and no partial object is made.
     */
    public DatabaseInfo(DatabaseMetaData md) throws SQLException {
        this.productName = md.getDatabaseProductName();
        this.productVersion = md.getDatabaseProductVersion();
        this.majorVersion = md.getDatabaseMajorVersion();
        this.minorVersion = md.getDatabaseMinorVersion();
        this.driverName = md.getDriverName();
        this.driverVersion = md.getDriverVersion();
        this.userName = md.getUserName();
        // The read-only flag is the one the driver reports at construction; later changes are not
        // seen.
        this.readOnly = md.isReadOnly();
    }

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverVersion() {
        return driverVersion;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
