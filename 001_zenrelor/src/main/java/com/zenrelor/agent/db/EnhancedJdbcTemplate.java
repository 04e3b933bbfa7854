/*
 * Overrides the connection-callback form of JdbcTemplate.execute so that returning the connection
 * happens inside a timed block, logged on the "SQL" logger at trace level. Otherwise it follows
 * the base flow: get a connection through DataSourceUtils, pass the callback a proxy, and turn
 * SQLExceptions into DataAccessException.
 */
package com.zenrelor.agent.db;

import com.zenrelor.agent.doctor.Timing;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlProvider;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.util.Assert;

/**
 * Traces the time taken to release the database connection.
 */
public class EnhancedJdbcTemplate extends JdbcTemplate {
    private static final Logger SQL = LoggerFactory.getLogger("SQL");

    public EnhancedJdbcTemplate() {
    }

    public EnhancedJdbcTemplate(DataSource dataSource) {
        super(dataSource);
    }

    public EnhancedJdbcTemplate(DataSource dataSource, boolean lazyInit) {
        super(dataSource, lazyInit);
    }


    @Override
    public <T> T execute(ConnectionCallback<T> action) throws DataAccessException {
        Assert.notNull(action, "Callback object must not be null");
        Connection con = DataSourceUtils.getConnection(getDataSource());
        try {
            Connection conToUse = createConnectionProxy(con);
            return action.doInConnection(conToUse);
        } catch (SQLException ex) {
            // Releases the connection before translating the error and sets con to null. The
            // release in finally then receives null, which DataSourceUtils ignores.
            DataSourceUtils.releaseConnection(con, getDataSource());
            con = null;
            DataAccessException dae = getExceptionTranslator().translate("ConnectionCallback", getSql(action), ex);
            // The translator can return null; DataAccessException is abstract, so an anonymous
            // subclass wraps the cause instead.
            if (dae == null) {
                throw new DataAccessException("SQL exception occurred", ex) {};
            }
            throw dae;
        } finally {
            // Timing starts just before the release, so only the time to return the connection is
            // measured.
            Timing t = new Timing();
            DataSourceUtils.releaseConnection(con, getDataSource());
            if (SQL.isTraceEnabled()) {
                SQL.trace("CONNECTION CLOSE {} sec.", t.elapsed());
            }
        }
    }

    /**
     * SQL text goes to the translator only when the callback implements SqlProvider; otherwise it
     * is null.
     */
    private static String getSql(Object sqlProvider) {
        if (sqlProvider instanceof SqlProvider) {
            return ((SqlProvider) sqlProvider).getSql();
        }
        return null;
    }
}
