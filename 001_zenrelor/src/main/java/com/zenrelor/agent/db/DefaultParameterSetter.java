/*
 * Binds positional arguments to JDBC statements and also registers OUT and INOUT parameters when
 * the statement is a CallableStatement. An argument given as a Map whose "type" entry is "OUT" is
 * registered with its explicit "jdbc_type", or with a type looked up from the database metadata
 * for its column. Any other argument is checked against the statement's parameter metadata. That
 * metadata is fetched once and kept for the life of the instance, so the cached metadata belongs
 * to whichever statement first asked for it. Column types found through database metadata are
 * cached by a "table.column" key.
 */
package com.zenrelor.agent.db;

import com.microsoft.sqlserver.jdbc.SQLServerException;
import com.zenrelor.agent.doctor.Timing;
import com.zenrelor.agent.http.QueryServlet;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.util.Assert;

public class DefaultParameterSetter extends ArgumentPreparedStatementSetter {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultParameterSetter.class);

    private static final Logger SQL = LoggerFactory.getLogger("SQL");

    /**
     * Value of the "type" entry that marks a map argument as an OUT parameter.
     */
    public static final String PARAM_OUT = "OUT";

    /**
     * Starts true and becomes false for good once a probe fails, after which the probe is never
     * repeated.
     */
    private boolean pmdSupported = true;
    /**
     * Filled lazily by getCachedMetaData; isOutputParameter only reads it, so it sees null until
     * some other call has loaded it.
     */
    private ParameterMetaData pmdCache;

    /**
     * Keys are "table.column" exactly as supplied in the argument map; values are java.sql.Types
     * codes.
     */
    private final Map<String, Integer> columnTypeCache = new HashMap<>();

    public DefaultParameterSetter(Object[] args) {
        super(args);
    }

    protected ParameterMetaData getCachedMetaData(PreparedStatement ps) throws SQLException {
        // After the first fetch the stored metadata is returned even when a different statement is
        // passed.
        if (pmdCache == null) {
            Timing t = null;
            if (SQL.isTraceEnabled()) {
                t = new Timing();
            }
            pmdCache = ps.getParameterMetaData();
            if (t != null) {
                SQL.trace("METADATA {} sec.", t.elapsed());
            }
        }
        return pmdCache;
    }

    protected boolean isParameterMetaDataSupported(PreparedStatement ps) throws SQLException {
        if (!pmdSupported) {
            return false;
        } else {
            try {
                // Asking for the mode of parameter 1 is the probe. Other SQLException types
                // propagate and leave the flag true.
                getCachedMetaData(ps).getParameterMode(1);
                pmdSupported = true;
            } catch (SQLFeatureNotSupportedException e) {
                pmdSupported = false;
            } catch (SQLServerException e) {
                pmdSupported = false;
                // Keeps the warning to 120 characters; the full stack trace is logged only at
                // debug level.
                LOG.warn(
                        "Error retrieving metadata. The following error will be ignored: "
                                + QueryServlet.crop(e.toString(), 120));
                LOG.debug("Ignoring exception", e);
            }
            return pmdSupported;
        }
    }

    @Override
    protected void doSetValue(PreparedStatement ps, int parameterPosition, Object argValue)
            throws SQLException {
        // A true result means a pure OUT parameter that takes no input value, so nothing is bound.
        // INOUT parameters return false and still get their value from super.
        if (ps instanceof CallableStatement
                && registerOutParameter((CallableStatement) ps, parameterPosition, argValue)) {
            return;
        }
        super.doSetValue(ps, parameterPosition, argValue);
    }

    public boolean isOutputParameter(int parameterIndex, Object argValue) throws SQLException {
        // Map arguments are judged only by their "type" entry. Other arguments use pmdCache only
        // if it is already loaded, so this returns false before any metadata fetch.
        if (argValue instanceof Map) {
            Map<String, Object> argInfo = (Map<String, Object>) argValue;
            return PARAM_OUT.equals(argInfo.get("type"));
        } else if (pmdCache != null) {
            return pmdCache.getParameterMode(parameterIndex) == ParameterMetaData.parameterModeOut
                    || pmdCache.getParameterMode(parameterIndex) == ParameterMetaData.parameterModeInOut;
        }
        return false;
    }

    public boolean registerOutParameter(CallableStatement cs, int parameterPosition, Object argValue)
            throws SQLException {
        if (argValue instanceof Map) {
            Map<String, Object> argInfo = (Map<String, Object>) argValue;
            if (PARAM_OUT.equals(argInfo.get("type"))) {
                String column = (String) argInfo.get("column");
                String table = (String) argInfo.get("table");
                Integer jdbcType = (Integer) argInfo.get("jdbc_type");
                Integer index = (Integer) argInfo.get("index");

                // An explicit jdbc_type wins; a metadata lookup happens only without one, and then
                // both table and column are required.
                if (jdbcType == null) {
                    if (table == null || column == null) {
                        throw new IllegalArgumentException(
                                "No column/table supplied for the OUT parameter at index " + parameterPosition);
                    } else {
                        jdbcType = getColumnSqlType(columnTypeCache, table, column, cs.getConnection());
                    }
                }

                // "index" is zero-based: index 2 registers position 3. Without it, the current
                // binding position is used.
                cs.registerOutParameter(index == null ? parameterPosition : index + 1, jdbcType);
                return true;
            }
        } else {
            // When the metadata probe has failed, non-map arguments are never treated as output
            // and are bound as plain values.
            if (isParameterMetaDataSupported(cs)) {
                try {
                    int parameterMode = getCachedMetaData(cs).getParameterMode(parameterPosition);
                    if (parameterMode == ParameterMetaData.parameterModeOut
                            || parameterMode == ParameterMetaData.parameterModeInOut) {
                        cs.registerOutParameter(parameterPosition, getCachedMetaData(cs).getParameterType(
                                parameterPosition));
                        // pure OUT parameters take no input value
                        return parameterMode == ParameterMetaData.parameterModeOut;
                    }
                } catch (SQLFeatureNotSupportedException e) {
                    throw new IllegalArgumentException("Database does not support getParameterMetaData()", e);
                }
            }
        }
        return false;
    }

    /**
     * Accepts table names qualified up to catalog.schema.table. For example, "sales.dbo.orders"
     * searches catalog "sales", schema "dbo", table "orders", while plain "orders" leaves catalog
     * and schema null. Parts before the last three are ignored.
     */
    private int getColumnSqlType(Map<String, Integer> columnCache, String table, String column, Connection connection) throws SQLException {
        Assert.notNull(columnCache, "Null cache found");
        // The key uses the name as given, before splitting, so "dbo.orders" and "orders" are
        // cached separately.
        String cacheKey = table + "." + column;
        Integer sqlType = columnCache.get(cacheKey);
        if (sqlType == null) {
            String catalog = null;
            String schema = null;
            // Commons split drops empty tokens, so "a..b" yields two names. An empty or null table
            // name fails the assertion.
            String[] names = StringUtils.split(table, '.');
            Assert.notEmpty(names, "Broken table name: " + table);
            table = names[names.length - 1];
            if (names.length >= 2) {
                schema = names[names.length - 2];
            }
            if (names.length >= 3) {
                catalog = names[names.length - 3];
            }
            try (ResultSet rs = connection.getMetaData().getColumns(catalog, schema, table, column)) {
                // Only the first row returned by getColumns supplies the type.
                if (!rs.next()) {
                    throw new IllegalStateException("No metadata for column: " + table + "." + column);
                }
                sqlType = rs.getInt("DATA_TYPE");
            }

            // Only successful lookups are cached; a missing column throws before reaching this
            // line.
            columnCache.put(cacheKey, sqlType);
        }
        return sqlType;
    }
}
