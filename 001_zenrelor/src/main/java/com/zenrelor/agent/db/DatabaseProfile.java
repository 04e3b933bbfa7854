/*
 * Runs SQL for one configured database profile: plain, streaming and bounded selects, updates,
 * inserts with generated keys, multi-result scripts, stored procedure calls, SQL Server bulk loads
 * and JDBC metadata lookups. Every request-scoped operation first calls getDataSourceFor, which
 * wraps the shared pool so that a terminating request hands its cancel hook to the single daemon
 * termination thread. Each operation then builds a fresh JdbcTemplate and a per-call type metadata
 * cache from the engine, and the engine's parameter setter and row mapper share that cache. Engine
 * flags decide whether column keys are lowercased and whether inserts return generated keys.
 * destroy must run last: it shuts down the builder and then the termination executor.
 */
package com.zenrelor.agent.db;

import com.zenrelor.agent.config.Configuration;
import com.zenrelor.agent.config.ServiceProfile;
import com.zenrelor.agent.config.ServiceProfileRequest;
import com.zenrelor.agent.doctor.Timing;
import com.zenrelor.agent.file.StagingFile;
import com.zenrelor.agent.file.StagingFileUploader;
import com.zenrelor.agent.http.BulkLoadParams;
import com.zenrelor.agent.http.CSVSettings;
import com.zenrelor.agent.http.IOCallback;
import com.zenrelor.agent.http.QueryServlet;
import com.zenrelor.agent.jmelody.JMTools;

import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTransientConnectionException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import net.bull.javamelody.JdbcWrapper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.dao.NonTransientDataAccessException;
import org.springframework.jdbc.core.CallableStatementCallback;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;

public class DatabaseProfile extends ServiceProfile implements DisposableBean {
    /**
     * General operational logger; query text, row counts and timings go to the separate logger
     * named "SQL" below, so tracing can be switched on without the rest.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DatabaseProfile.class);

    private static final Logger SQL = LoggerFactory.getLogger("SQL");

    /**
     * Default value ceiling of 1024 * 1024 = 1,048,576, used when the configuration has no
     * positive max_blob_size.
     */
    private static final int MAX_BLOB_SIZE = 1024 * 1024;

    /**
     * Executes termination callbacks.
     */
    private final ExecutorService terminationExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {

        // Static inside the anonymous factory, so the sequence is shared by every profile
        // instance: the first executor thread is named database-profile-terminator-0, the next
        // profile's thread gets -1, and so on.
        private static final AtomicInteger counter = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "database-profile-terminator-" + counter.getAndIncrement());
            // Daemon thread, so a queued cancel callback never keeps the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        }
    });

    // Cancelable DataSource builder for requests within that profile.
    private final CancellableDataSourceBuilder dataSourceBuilder;

    // Database engine
    private final Engine engine;

    // Uploader for all the *Bulk methods.
    private final StagingFileUploader stagingFileUploader;

    // Timeout for validation purposes (setup/validate *for now only*)
    // todo: apply a timeout for all queries
    private final int timeout;

    // Maximum size for BLOB column values
    private final int maxBlobSize;

    /**
     * Rejects a null pool; when JMTools reports JavaMelody monitoring enabled, the pool is wrapped
     * in a JdbcWrapper proxy named after the profile, and that source is the base for every
     * DataSource built from dataSourceBuilder.
     */
    public DatabaseProfile(String profileName,
                           Configuration configuration,
                           DataSource dataSource,
                           Engine engine,
                           StagingFileUploader stagingFileUploader
    ) {
        super(profileName, configuration);
        Assert.notNull(dataSource, "DataSource cannot be null");
        this.dataSourceBuilder = CancellableDataSource.builder(
                JMTools.isEnabled() ? JdbcWrapper.SINGLETON.createDataSourceProxy(profileName, dataSource) : dataSource
        );
        this.engine = engine;
        this.stagingFileUploader = stagingFileUploader;
        // Non-negative value, default 0; it is passed to Connection.isValid, where JDBC treats 0
        // as no time limit.
        timeout = configuration.getNonNegativeIntegerOrDefault("timeout", 0);
        // Must be positive, otherwise the 1 MiB default applies; it is handed to every row mapper
        // the engine creates here.
        maxBlobSize = configuration.getPositiveIntegerOrDefault("max_blob_size", MAX_BLOB_SIZE);
    }

    /**
     * The builder supplies a runnable to this consumer; per the log message it is the
     * Statement.cancel hook. With a request, the hook is registered on onTerminate and, when
     * termination fires, is queued on the termination executor instead of running on the
     * terminating thread. With a null request nothing is registered, so the statement cannot be
     * cancelled through the request.
     */
    private DataSource getDataSourceFor(ServiceProfileRequest request) {
        return dataSourceBuilder.build(runnable -> {
            if (request == null) {
                LOG.debug("No request was specified for the statement");
            } else {
                LOG.debug("Installing Statement.cancel hook for request {} in a separate thread", request);
                request.onTerminate(() -> terminationExecutor.execute(runnable));
            }
        });
    }

    /**
     * Takes a DataSource rather than a request so that multiExec can run every step against the
     * same DataSource its transaction manager is bound to; each call still builds its own type
     * metadata cache.
     */
    private int update(DataSource ds, String sql, List<Object> params) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(ds);

        return jdbcTemplate.update(sql, engine.createParameterSetter(params, engine.createTypeMetadataCache()));
    }

    public int update(ServiceProfileRequest request, String sql, List<Object> params) {
        return update(getDataSourceFor(request), sql, params);
    }

    public List<Map<String, Object>> select(ServiceProfileRequest request, String sql, List<Object> params) {
        return select(request, sql, params, null);
    }

    /**
     * One type metadata cache is shared by the row mapper and the parameter setter, so the
     * metadata each looks up is kept for the length of this query. A positive limit caps rows at
     * the driver; null, 0 or a negative limit returns every row.
     */
    public List<Map<String, Object>> select(ServiceProfileRequest request, String sql, List<Object> params, Integer limit) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSourceFor(request));
        long time = System.currentTimeMillis();
        SqlTypeMetadataCache typeMetadataCache = engine.createTypeMetadataCache();
        GenericColumnMapRowMapper rowMapper = engine.createRowMapper(maxBlobSize, typeMetadataCache);
        DefaultParameterSetter parameterSetter = engine.createParameterSetter(params, typeMetadataCache);
        // JdbcTemplate takes ownership of the statement only after the creator returns it, so a
        // failure while configuring it must close the statement here to avoid leaking it.
        List<Map<String, Object>> result = jdbcTemplate.query(conn -> {
            Timing t = new Timing();
            PreparedStatement ps = conn.prepareStatement(sql);
            try {
                if (SQL.isTraceEnabled()) {
                    SQL.trace("PREPARE {} sec", t.elapsed());
                }
                if (limit != null && limit > 0) {
                    ps.setMaxRows(limit);
                }
                return ps;
            } catch (Exception e) {
                if (ps != null) {
                    ps.close();
                }

                throw e;
            }
        }, parameterSetter, new MeteringRowMapperResultSetExtractor<>(rowMapper));
        // Lowercasing happens after extraction, which copies every row into a new map;
        // streamingSelect instead lowercases inside its row mapper.
        if (engine.isEnforceLowercase()) {
            result = enforceLowercase(result);
        }
        if (SQL.isTraceEnabled()) {
            // Guards against a null result list when reporting the row count.
            SQL.trace("QUERY {} rows, took {} sec: [{}]", (result == null ? 0 : result.size()), timing(time), QueryServlet.cropQuery(sql));
        }

        return result;
    }

    /**
     * Convenience overload with no offset and real row encoding (benchmarkOnly false).
     */
    public int streamingSelect(ServiceProfileRequest request,
                               String sql,
                               List<Object> params,
                               Integer limit,
                               IOCallback head,
                               RowEncoder<Map<String, Object>> rowEncoder,
                               IOCallback tail) {
        return streamingSelect(request, sql, params, limit, null, head, rowEncoder, tail, false);
    }

    /**
     * Pushes rows through StreamingResultSetExtractor to the head, rowEncoder and tail callbacks
     * instead of collecting them, and returns the count the extractor reports, or -1 when the
     * callback yields null.
     */
    public int streamingSelect(ServiceProfileRequest request,
                               String sql,
                               List<Object> params,
                               Integer limit,
                               Integer offset,
                               IOCallback head,
                               RowEncoder<Map<String, Object>> rowEncoder,
                               IOCallback tail,
                               boolean benchmarkOnly) {
        JdbcTemplate jdbcTemplate = new EnhancedJdbcTemplate(getDataSourceFor(request));
        long time = System.currentTimeMillis();
        // A null offset means starting at the first row.
        int firstRow = offset == null ? 0 : offset;
        SqlTypeMetadataCache typeMetadataCache = engine.createTypeMetadataCache();
        // The engine's lowercase row mapper is used here, so keys are lowercased row by row while
        // streaming rather than in a second pass.
        RowMapper<Map<String, Object>> rowMapper = engine.createLowercaseRowMapper(maxBlobSize, typeMetadataCache);
        // The extractor receives the limit (0 when null) and the offset; for limit 10 and offset
        // 20 it is built with 10 and 20.
        StreamingResultSetExtractor<Map<String, Object>> extractor = new StreamingResultSetExtractor<>(
                rowMapper,
                head,
                rowEncoder,
                tail,
                limit == null ? 0 : limit,
                firstRow
        );
        Integer count = jdbcTemplate.execute((Connection conn) -> {
            Statement stmt;
            Timing t2 = new Timing();
            // Without parameters a plain Statement is used and the SQL is passed at execution;
            // with parameters the SQL is prepared now and bound below.
            if (params == null || params.isEmpty()) {
                stmt = conn.createStatement();
            } else {
                stmt = conn.prepareStatement(sql);
            }
            if (SQL.isTraceEnabled()) {
                SQL.trace("PREPARE took {} sec.", t2.elapsed());
            }
            try {
                if (stmt instanceof PreparedStatement) {
                    DefaultParameterSetter parameterSetter = engine.createParameterSetter(params, typeMetadataCache);
                    parameterSetter.setValues((PreparedStatement) stmt);
                }
                if (limit != null && limit > 0) {
                    // The driver counts offset rows too, so the cap is limit + offset: with limit
                    // 10 and offset 20 the driver may return up to 30 rows, the 20 before the
                    // window plus the 10 inside it.
                    stmt.setMaxRows(limit + firstRow);
                }
                Timing t3 = new Timing();
                // The ResultSet is closed by try-with-resources before the finally block closes
                // the statement.
                try (ResultSet rs = stmt instanceof PreparedStatement ? ((PreparedStatement) stmt).executeQuery() : stmt.executeQuery(sql)) {
                    if (SQL.isTraceEnabled()) {
                        SQL.trace("EXECUTE {} sec.", t3.elapsed());
                    }
                    // The benchmark flag must be set before extractData runs, because extraction
                    // happens in that single call.
                    extractor.setBenchmarkOnly(benchmarkOnly);
                    Integer result = extractor.extractData(rs);

                    SQL.debug(QueryServlet.cropQuery(sql));
                    SQL.debug("({} rows)", result);
                    return result;
                }
            } finally {
                // Statements here come from a ConnectionCallback, which JdbcTemplate does not
                // close, so this finally is what releases them on success and failure alike.
                if (stmt != null) {
                    stmt.close();
                }
            }
        });
        // -1 marks that no count came back, which callers can tell apart from a real count of 0.
        int result = count == null ? -1 : count;
        if (SQL.isTraceEnabled()) {
            SQL.trace("QUERY {} rows, took {} sec: [{}]", result, timing(time), QueryServlet.cropQuery(sql));
        }

        return result;
    }

    /**
     * Runs the action inside one transaction over the given DataSource. Data-access exceptions
     * that are not transient are logged and rethrown unchanged; any other exception is logged and
     * wrapped in a RuntimeException. Spring's TransactionTemplate rolls back on runtime
     * exceptions, so either failure path rolls the transaction back, and a normal return commits.
     */
    private <T> T withTransaction(DataSource ds, Callable<T> action) {
        Assert.notNull(action, "Action cannot be null");
        TransactionTemplate tt = new TransactionTemplate(new DataSourceTransactionManager(ds));
        return tt.execute(status -> {
            try {
                return action.call();
            } catch (NonTransientDataAccessException e) {
                LOG.error("Failed in transaction", e);
                throw e;
            } catch (Exception e) {
                LOG.error("Unknown error in transaction", e);
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Delegates with benchmarkOnly false, so rows are mapped and returned.
     */
    public List<Map<String, Object>> runQuery(ServiceProfileRequest request, String sql, List<Object> params, Integer limit, Integer offset) {
        return runQuery(request, sql, params, limit, offset, false);
    }

    @NotNull
    public BulkLoadResult bulkLoad(ServiceProfileRequest request, @NotNull Path filePath, @NotNull BulkLoadParams params) {

        // Only the SQL Server engine is accepted; any other engine fails immediately, with its
        // driver class name in the message, before a connection is taken.
        if (engine != Engine.SQLSERVER) {
            throw new IllegalStateException("Bulk upload is not supported for engine " + engine.getDriverClassName());
        }

        // Copies the request's bulk-load settings onto a BulkLoadProcessor, tags it with this
        // profile's name and runs it against the request-scoped DataSource; withSingleTransaction
        // receives both the insert-on-error flag and the single-transaction flag.
        return BulkLoadProcessor.builder()
                .withTimeout(params.getTimeout())
                .withTableName(params.getTableName())
                .withFilePath(filePath)
                .withTableName(params.getTableName())
                .withBatchSize(params.getBatchSize())
                .withSingleTransaction(params.isAllowInsertsOnError(), params.isSingleTransaction())
                .withFirstRow(params.getFirstRow())
                .withLastRow(params.getLastRow())
                .withFireTriggers(params.isFireTriggers())
                .withKeepNulls(params.isKeepNulls())
                .withDataFileType(params.getDataFileType())
                .withFieldQuote(params.getFieldQuote())
                .withFieldTerminator(params.getFieldTerminator())
                .withProfile(getName())
                .build()
                .bulkLoad(getDataSourceFor(request));
    }

    /**
     * Executes a statement that may return rows or only an update count. Rows come back as
     * bounded, optionally lowercased maps; an update comes back as a one-element list holding a
     * rows_affected entry.
     */
    public List<Map<String, Object>> runQuery(ServiceProfileRequest request,
                                              String sql,
                                              List<Object> params,
                                              Integer limit,
                                              Integer offset,
                                              boolean benchmarkOnly) {

        JdbcTemplate jdbcTemplate = new EnhancedJdbcTemplate(getDataSourceFor(request));
        Timing t = new Timing();
        try {
            return jdbcTemplate.execute((Connection conn) -> {
                Statement stmt;
                Timing t2 = new Timing();
                if (params == null || params.isEmpty()) {
                    stmt = conn.createStatement();
                } else {
                    stmt = conn.prepareStatement(sql);
                }
                if (SQL.isTraceEnabled()) {
                    SQL.trace("PREPARE took {} sec.", t2.elapsed());
                }
                try {
                    SqlTypeMetadataCache typeMetadataCache = engine.createTypeMetadataCache();
                    GenericColumnMapRowMapper rowMapper = engine.createRowMapper(maxBlobSize, typeMetadataCache);

                    if (stmt instanceof PreparedStatement) {
                        DefaultParameterSetter parameterSetter = engine.createParameterSetter(params, typeMetadataCache);
                        parameterSetter.setValues((PreparedStatement) stmt);
                    }
                    // Null offset becomes 0 and, as in streamingSelect, the row cap is limit +
                    // offset so the skipped rows are still fetched.
                    int firstRow = offset == null ? 0 : offset;
                    if (limit != null && limit > 0) {
                        stmt.setMaxRows(limit + firstRow);
                    }
                    BoundedResultSetExtractor<Map<String, Object>> extractor = new BoundedResultSetExtractor<>(
                            rowMapper, 0, (limit == null) ? 0 : limit, firstRow);
                    List<Map<String, Object>> result = new ArrayList<>();
                    Timing t3 = new Timing();
                    // execute reports true when the first result is a ResultSet and false when it
                    // is an update count or nothing.
                    final boolean isResultSet = (stmt instanceof PreparedStatement) ?
                            ((PreparedStatement) stmt).execute() : stmt.execute(sql);
                    if (isResultSet) {
                        try (ResultSet rs = stmt.getResultSet()) {
                            if (SQL.isTraceEnabled()) {
                                SQL.trace("EXECUTE {} sec.", t3.elapsed());
                            }
                            extractor.setBenchmarkOnly(benchmarkOnly);
                            result = extractResults(rs, extractor);
                        }
                    } else {
                        // For a DELETE that removes 3 rows the method returns [{rows_affected=3}];
                        // when there is no result at all, getUpdateCount returns -1 and that value
                        // is stored.
                        int count = stmt.getUpdateCount();
                        Map<String, Object> map = new HashMap<>();
                        map.put("rows_affected", count);
                        result.add(map);
                    }

                    SQL.debug(QueryServlet.cropQuery(sql));
                    SQL.debug("({} rows)", result.size());
                    return result;
                } finally {
                    if (stmt != null) {
                        stmt.close();
                    }
                }
            });
        } finally {
            // Logged in finally so the total duration is traced even when the statement fails.
            if (SQL.isTraceEnabled()) {
                SQL.trace("QUERY took {} sec: [{}]", t.elapsed(), QueryServlet.cropQuery(sql));
            }
        }
    }

    /**
     * Requires a staging uploader. The query is streamed by streamingSelect into a CsvRowEncoder
     * writing a new .csv staging file, with no head or tail callbacks; row count, metadata and
     * last row are then read from the encoder. The file is uploaded to targetURL when one is
     * given, or else returned by relative path when it holds rows.
     */
    public BulkQueryResult runQueryBulk(ServiceProfileRequest request,
                                        String sql,
                                        List<Object> params,
                                        Integer limit,
                                        Integer offset,
                                        Integer batchSize,
                                        String targetURL,
                                        CSVSettings csvSettings) {

        if (stagingFileUploader == null) {
            throw new RuntimeException("Staging area is not configured for async queries.");
        }

        Timing timing = new Timing();
        // try-with-resources closes the staging file on every exit path; keepAfterClose is called
        // only on the branch that hands the path back to the caller.
        try (StagingFile stagingFile = stagingFileUploader.newStagingFile(".csv")) {
            CsvRowEncoder encoder = new CsvRowEncoder(stagingFile.path, csvSettings, batchSize, QueryServlet.cropQuery(sql));
            // The encoder is closed before Files.size is read and before its counts are copied
            // into the result, so those values reflect everything it wrote.
            try (encoder) {
                LOG.info("Running bulk query with staging id: {}", stagingFile.id);
                streamingSelect(request, sql, params, limit, offset, null, encoder, null, false);
            }
            LOG.info("Created staging file: {}, {} bytes in {} sec.", stagingFile.path, Files.size(stagingFile.path), timing.elapsed());
            BulkQueryResult result = new BulkQueryResult();

            result.setId(stagingFile.id);
            result.setRowCount(encoder.getRowCount());
            result.setMetadata(encoder.getMetadata());
            result.setLastRow(encoder.getLastRow());

            // With a target URL the file is uploaded and no path is set; without one, a path is
            // returned only when at least one row was written, so an empty result with no target
            // carries neither path nor upload.
            if (targetURL != null) {
                stagingFileUploader.upload(stagingFile, targetURL, "text/csv");
            } else if (encoder.getRowCount() > 0) {
                result.setPath(stagingFile.relativePath);
                stagingFile.keepAfterClose();
            }
            return result;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs SQL that may yield several results in sequence and walks all of them, returning only
     * the last result set seen or, when there was none, the last non-negative update count. With
     * updateOnly, result sets are never read.
     */
    public CustomSqlResult runCustomSql(ServiceProfileRequest request,
                                        String sql,
                                        Integer limit,
                                        boolean updateOnly,
                                        List<Object> params) {
        if (SQL.isTraceEnabled()) {
            SQL.trace("Executing custom SQL: " + sql);
        }

        JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSourceFor(request));

        return jdbcTemplate.execute((Connection conn) -> {
            Statement stmt;
            if (params == null || params.isEmpty()) {
                stmt = conn.createStatement();
            } else {
                stmt = conn.prepareStatement(sql);
            }
            try {
                SqlTypeMetadataCache typeMetadataCache = engine.createTypeMetadataCache();
                GenericColumnMapRowMapper rowMapper = engine.createRowMapper(maxBlobSize, typeMetadataCache);

                if (stmt instanceof PreparedStatement) {
                    DefaultParameterSetter parameterSetter = engine.createParameterSetter(params, typeMetadataCache);
                    parameterSetter.setValues((PreparedStatement) stmt);
                }

                // The row cap is skipped for update-only calls, since no result set is read then.
                if (limit != null && limit > 0 && !updateOnly) {
                    stmt.setMaxRows(limit);
                }

                List<Map<String, Object>> lastResultSet = null;
                int lastUpdateCount = -1;
                boolean isResultSet = (stmt instanceof PreparedStatement) ?
                        ((PreparedStatement) stmt).execute() : stmt.execute(sql);
                // Follows the JDBC rule that the results are exhausted when getMoreResults is
                // false and getUpdateCount is -1. With updateOnly, a result set is handled by the
                // else branch, where JDBC reports -1 for a ResultSet result, so the loop ends
                // there.
                while (true) {
                    if (isResultSet && !updateOnly) {
                        try (ResultSet rs = stmt.getResultSet()) {
                            if (rs != null) {
                                lastResultSet = extractResults(rs, new BoundedResultSetExtractor<>(
                                        rowMapper,
                                        0,
                                        (limit == null) ? 0 : limit,
                                        0
                                ));
                                // Clearing the update count after a result set means INSERT of 1
                                // row followed by a SELECT returns only the SELECT rows and no
                                // update count.
                                lastUpdateCount = -1;
                            }
                        }
                    } else {
                        int updateCount = stmt.getUpdateCount();
                        if (updateCount == -1) {
                            break;
                        }
                        // A later update count replaces an earlier one, but lastResultSet is not
                        // cleared: SELECT followed by UPDATE of 2 rows still returns the SELECT
                        // rows.
                        lastUpdateCount = updateCount;
                    }
                    isResultSet = stmt.getMoreResults();
                }
                CustomSqlResult result = new CustomSqlResult();
                if (lastResultSet != null) {
                    result.setResultSet(lastResultSet);

                    SQL.debug(QueryServlet.cropQuery(sql));
                    SQL.debug("({} rows)", lastResultSet.size());
                } else {
                    SQL.debug(QueryServlet.cropQuery(sql));
                    SQL.debug("({} rows affected)", lastUpdateCount);
                    // A final count of -1 leaves the update count unset on the result.
                    if (lastUpdateCount >= 0) {
                        result.setUpdateCount(lastUpdateCount);
                    }
                }
                return result;
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        });
    }

    /**
     * Applies a {@link com.zenrelor.agent.db.BoundedResultSetExtractor} and conditionally transforms the
     * result to contain lowercase column names.
     *
     * @param rs {@link java.sql.ResultSet} to operate on.
     * @return Resulting list of maps with skipped rows amount applied.
     * @throws java.sql.SQLException if the extractor fails due to a SQL-related problem.
     */
    private List<Map<String, Object>> extractResults(ResultSet rs, BoundedResultSetExtractor<Map<String, Object>> extractor) throws SQLException {
        // The extractor applies the bounds it was built with; lowercasing then copies the rows, as
        // in select.
        List<Map<String, Object>> result = extractor.extractData(rs);
        if (engine.isEnforceLowercase()) {
            result = enforceLowercase(result);
        }
        return result;
    }

    /**
     * Each row is copied into a LinkedHashMap so column order survives; keys that differ only by
     * case collapse into one entry holding the later column's value, and lowercasing uses the
     * default locale.
     */
    private List<Map<String, Object>> enforceLowercase(List<Map<String, Object>> result) {
        return result.stream().map(row -> {
            Map<String, Object> newRow = new LinkedHashMap<>();
            row.forEach((key, value) -> newRow.put(key.toLowerCase(), value));
            return newRow;
        }).collect(Collectors.toList());
    }

    /**
     * Runs a single DML or DDL statement through executeUpdate and returns its count; -1 only when
     * the callback yields null.
     */
    public int runUpdate(ServiceProfileRequest request, String sql, List<Object> params) {
        Integer result = new JdbcTemplate(getDataSourceFor(request))
                .execute((Connection conn) -> {
                    Statement stmt;
                    // Same split as the other methods: no parameters means a plain Statement given
                    // the SQL at execution time.
                    if (params == null || params.isEmpty()) {
                        stmt = conn.createStatement();
                    } else {
                        stmt = conn.prepareStatement(sql);
                    }
                    try {
                        if (stmt instanceof PreparedStatement) {
                            DefaultParameterSetter parameterSetter = engine.createParameterSetter(params, engine.createTypeMetadataCache());
                            parameterSetter.setValues((PreparedStatement) stmt);
                        }

                        int updates = (stmt instanceof PreparedStatement) ? ((PreparedStatement) stmt).executeUpdate() : stmt.executeUpdate(sql);
                        SQL.debug(QueryServlet.cropQuery(sql));
                        SQL.debug("({} rows updated)", updates);

                        return updates;
                    } finally {
                        if (stmt != null) {
                            stmt.close();
                        }
                    }
                });
        return result == null ? -1 : result;
    }

    /**
     * Returns the keys the driver generated for the insert when the engine supports it; otherwise
     * runs a plain update and returns null, so callers must handle a null KeyHolder.
     */
    public KeyHolder insert(ServiceProfileRequest request, String sql, List<Object> params) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSourceFor(request));

        // if the engine does not support returning the generated keys from INSERT, the following code
        // will not use the KeyHolder wrapper and just call the conventional Jdbc method.
        if (engine.isReturnsGeneratedKeys()) {
            GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
            jdbcTemplate.update(conn -> {
                // RETURN_GENERATED_KEYS asks the driver to expose generated keys, which
                // JdbcTemplate then copies into keyHolder.
                PreparedStatement stmt = conn.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
                try {
                    if (params != null && !params.isEmpty()) {
                        DefaultParameterSetter parameterSetter = engine.createParameterSetter(params, engine.createTypeMetadataCache());
                        parameterSetter.setValues(stmt);
                    }
                    return stmt;
                } catch (Exception e) {
                    if (stmt != null) {
                        stmt.close();
                    }
                    throw e;
                }
            }, keyHolder);
            return keyHolder;
        } else {
            // This branch builds the parameter setter even for null or empty params, unlike the
            // generated-keys branch.
            DefaultParameterSetter parameterSetter = engine.createParameterSetter(params, engine.createTypeMetadataCache());
            jdbcTemplate.update(sql, parameterSetter);
            return null;
        }
    }

    /**
     * Executes the multi-exec request. Depending on the query type calls multi-update (
     * 'update', 'delete', 'rows_affected'), or multi-select ('multiselect').
     *
     * @param request Current service request
     * @param sql     multi-query. For multi-update, query type may be one of: 'update', 'delete', 'rows_affected'.
     *                For multi-select, the only query type is 'multiselect'.
     * @return number of rows updated if multi-update, {@code StoredProcedureResult} if multi-select.
     */
    public Object multiExec(ServiceProfileRequest request, SqlMultiUpdate sql) {
        // One DataSource instance is used by both the transaction manager and every step, because
        // Spring binds the transaction's connection to that exact DataSource object; a different
        // instance per step would run outside the transaction.
        DataSource ds = getDataSourceFor(request);
        // The three update-style types are handled the same way: each query runs in order and the
        // counts are summed, so steps touching 2, 0 and 5 rows return 7.
        if ("update".equals(sql.getQueryType()) || "delete".equals(sql.getQueryType()) || "rows_affected".equals(sql.getQueryType())) {
            return withTransaction(ds, () -> {
                int rowsUpdated = 0;
                for (int i = 0; i < sql.getQueries().size(); i++) {
                    Timing t = new Timing();
                    int stepCount = update(ds, sql.getQueries().get(i), decodeMultiSqlParams(sql, i));
                    rowsUpdated += stepCount;

                    SQL.debug("Step {} affected {} rows, took {} sec.", i + 1, stepCount, t.elapsed());
                }
                return rowsUpdated;
            });
        } else if ("multiselect".equals(sql.getQueryType())) {
            // Each step runs as a stored procedure call on the shared DataSource; its update
            // count, datasets and output parameters are merged into one result in step order, with
            // steps numbered from 1 in the logs.
            return withTransaction(ds,
                    () -> {
                        StoredProcedureResult result = new StoredProcedureResult();
                        for (int i = 0; i < sql.getQueries().size(); i++) {
                            StoredProcedureResult spr = multiselect(ds, sql.getQueries().get(i), decodeMultiSqlParams(sql, i), i + 1);
                            result.addUpdateCount(spr.getUpdateCount());
                            result.mergeDatasets(spr.getDatasets());
                            result.addOutputParameters(spr.getOutputParameters());
                        }
                        return result;
                    });
        } else {
            // Any other query type, including null, fails before a connection is used.
            throw new RuntimeException("Unsupported query type: " + sql.getQueryType());
        }
    }

    /**
     * Picks the parameter list for one step; a missing params list or an index past its end gives
     * no parameters. Each raw value must itself be a List, the encoded form that
     * QueryServlet.decodeJsonValue turns into a value for this engine; anything else fails with a
     * ClassCastException.
     */
    private List<Object> decodeMultiSqlParams(SqlMultiUpdate request, int index) {
        List<List<Object>> allParams = request.getParams();
        List<Object> params = allParams != null && index < allParams.size() ? allParams.get(index) : Collections.emptyList();
        List<Object> result = new ArrayList<>(params.size());
        for (Object rawValue : params) {
            @SuppressWarnings("unchecked") List<Object> jsonValue = (List<Object>) rawValue;
            result.add(QueryServlet.decodeJsonValue(jsonValue, engine));
        }
        return result;
    }

    /**
     * Prepares a CallableStatement, executes it, reads every result set and update count, then
     * reads output parameters either from driver parameter metadata or from the OUT and INOUT maps
     * in params. step greater than 0 prefixes logs with the step number; 0 logs without it.
     */
    private StoredProcedureResult multiselect(DataSource ds, String sql, List<Object> params, int step) {
        Timing t = new Timing();
        JdbcTemplate jdbcTemplate = new JdbcTemplate(ds);
        // Column type lookups for OUT parameters are cached for this call only, under
        // "table.column" keys.
        Map<String, Integer> columnTypesCache = new HashMap<>();
        SqlTypeMetadataCache typeMetadataCache = engine.createTypeMetadataCache();
        GenericColumnMapRowMapper rowMapper = engine.createRowMapper(maxBlobSize, typeMetadataCache);
        DefaultParameterSetter parameterSetter = engine.createParameterSetter(params, typeMetadataCache);
        try {
            return jdbcTemplate.execute(conn -> {
                Timing t1 = new Timing();
                // Parameters are bound inside the creator; JdbcTemplate closes the
                // CallableStatement after the callback returns.
                CallableStatement cs = conn.prepareCall(sql);
                parameterSetter.setValues(cs);
                if (SQL.isDebugEnabled()) {
                    if (step > 0) {
                        SQL.debug("Step {} PREPARE took {} sec.", step, t1.elapsed());
                    } else {
                        SQL.debug("PREPARE took {} sec.", t1.elapsed());
                    }
                }
                return cs;
            }, (CallableStatementCallback<StoredProcedureResult>) cs -> {
                StoredProcedureResult result = new StoredProcedureResult();
                Timing t1 = new Timing();
                boolean hasResultSet = cs.execute();
                if (SQL.isDebugEnabled()) {
                    if (step > 0) {
                        SQL.debug("Step {} EXECUTE took {} sec.", step, t1.elapsed());
                    } else {
                        SQL.debug("EXECUTE took {} sec.", t1.elapsed());
                    }
                }
                // JDBC reports the end of results as no result set together with an update count
                // of -1, so the loop keeps going while either is present.
                int lastUpdateCount = cs.getUpdateCount();

                while (hasResultSet || lastUpdateCount >= 0) {
                    if (hasResultSet) {
                        try (ResultSet rs = cs.getResultSet()) {
                            result.addDataset(rs, rowMapper);
                        }
                    }
                    // Called on every pass, including result-set passes where the count is -1.
                    result.addUpdateCount(lastUpdateCount);
                    hasResultSet = cs.getMoreResults();
                    lastUpdateCount = cs.getUpdateCount();
                }

                // Prefer parameter metadata support if available: this way, we will catch both IN/OUT parameters.
                // A call without parameters has none to probe, and the probe of parameter 1 would fail.
                if (!params.isEmpty() && parameterSetter.isParameterMetaDataSupported(cs)) {
                    // Parameter metadata lists every parameter from position 1, so OUT and INOUT
                    // positions are found from the driver's mode without any hints in params.
                    ParameterMetaData pmd = parameterSetter.getCachedMetaData(cs);
                    for (int i = 1; i <= pmd.getParameterCount(); i++) {
                        if (pmd.getParameterMode(i) == ParameterMetaData.parameterModeOut
                                || pmd.getParameterMode(i) == ParameterMetaData.parameterModeInOut) {
                            // The declared SQL type is used both to unwrap the value and to
                            // register the parameter.
                            int sqlType = pmd.getParameterType(i);
                            Object value = rowMapper.unwrapSqlValue(cs.getObject(i), sqlType);
                            cs.registerOutParameter(i, sqlType);
                            result.addOutputParameter(value);
                        }
                    }
                } else {
                    // We should instead iterate over our list of parameters, and only fetch the values we're 100%
                    // sure are OUTPUT parameters
                    for (int i = 0; i < params.size(); i++) {
                        // Only parameters given as maps whose "type" is exactly "OUT" or "INOUT"
                        // are read; plain values are input-only and skipped.
                        if (params.get(i) instanceof Map) {
                            Map paramInfo = (Map) (params.get(i));

                            if ("OUT".equals(paramInfo.get("type")) || "INOUT".equals(paramInfo.get("type"))) {
                                // First, use `jdbc_type` , then table, then raise an exception
                                String column = (String) paramInfo.get("column");
                                String table = (String) paramInfo.get("table");
                                // An explicit jdbc_type wins; without it the type is looked up
                                // from the table and column metadata, and a missing table or
                                // column is an IllegalArgumentException.
                                Integer jdbcType = (Integer) paramInfo.get("jdbc_type");
                                Integer index = (Integer) paramInfo.get("index");

                                if (jdbcType == null) {
                                    if (table == null || column == null) {
                                        throw new IllegalArgumentException("No column/table supplied for the OUT parameter at index " + i);
                                    }
                                    jdbcType = getColumnSqlType(columnTypesCache, table, column, cs.getConnection());
                                }
                                // Calculate the position of the parameter to read: use index if provided, fallback to iteration order
                                if (index == null) {
                                    // Without an explicit index the list position is used: a map
                                    // at list position 2 reads parameter 3.
                                    index = i;
                                }
                                // The index is zero-based, the parameter position is one-based
                                int position = index + 1;
                                // Oracle STRUCT and ARRAY parameters are registered with their
                                // type name from data_type, which must be present; every other
                                // case registers by JDBC type alone.
                                if ((jdbcType == Types.STRUCT || jdbcType == Types.ARRAY) && engine == Engine.ORACLE) {
                                    // Only Oracle needs the data type name for STRUCT/ARRAY parameters
                                    String typeName = (String) paramInfo.get("data_type");
                                    if (typeName == null) {
                                        throw new IllegalArgumentException("Invalid OUT parameter at position " + i + ": missing data_type");
                                    }
                                    cs.registerOutParameter(position, jdbcType, typeName);
                                } else {
                                    cs.registerOutParameter(position, jdbcType);
                                }
                                result.addOutputParameter(rowMapper.unwrapSqlValue(cs.getObject(position), jdbcType));
                            }
                        }
                    }
                }

                // Metrics are logged only at debug level; see logResultMetrics.
                logResultMetrics(result, step);
                return result;
            });
        } finally {
            // Logged in finally so the whole call is timed even when it fails.
            if (SQL.isDebugEnabled()) {
                if (step > 0) {
                    SQL.debug("Step {} QUERY took {} sec.", step, t.elapsed());
                } else {
                    SQL.debug("QUERY took {} sec.", t.elapsed());
                }
            }
        }
    }

    /**
     * Step 0 means a standalone call, so logs carry no step prefix.
     */
    public StoredProcedureResult multiselect(ServiceProfileRequest request, String sql, List<Object> params) {
        return multiselect(request, sql, params, 0);
    }

    public StoredProcedureResult multiselect(ServiceProfileRequest request, String sql, List<Object> params, int step) {
        return multiselect(getDataSourceFor(request), sql, params, step);
    }

    /**
     * Logs dataset count, total rows and affected rows: two datasets of 3 and 4 rows report "2
     * datasets with 7 total rows"; a negative update count prints "no". Output values are logged
     * only when at least one was read.
     */
    private void logResultMetrics(StoredProcedureResult result, int step) {
        if (!SQL.isDebugEnabled()) {
            return;
        }
        int datasetCount = result.getDatasets().size();
        int rowCount = result.getDatasets().stream().mapToInt(List::size).sum();
        String affectedCount = result.getUpdateCount() >= 0 ? Integer.toString(result.getUpdateCount()) : "no";

        if (step > 0) {
            SQL.debug("Step {} RETURN {} datasets with {} total rows, affected {} rows",
                    step, datasetCount, rowCount, affectedCount);
        } else {
            SQL.debug("RETURN {} datasets with {} total rows, affected {} rows",
                    datasetCount, rowCount, affectedCount);
        }

        int outputCount = result.getOutputParameters().size();
        if (outputCount > 0) {
            if (step > 0) {
                SQL.debug("Step {} OUTPUT {} values", step, outputCount);
            } else {
                SQL.debug("OUTPUT {} values", outputCount);
            }
        }
    }

    /**
     * Prepares the query without executing it and hands the statement's result metadata to block;
     * params are not bound.
     */
    public void describe(ServiceProfileRequest request, String query, List<Object> params, Consumer<ResultSetMetaData> block) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSourceFor(request));
        jdbcTemplate.execute(query, (PreparedStatement ps) -> {
            block.accept(ps.getMetaData());
            return null;
        });
    }

    public Engine getEngine() {
        return engine;
    }

    public Engine getDatabaseEngine() {
        return engine;
    }

    /**
     * Builds DatabaseInfo from the connection's DatabaseMetaData; the time taken is traced.
     */
    public DatabaseInfo getDatabaseInfo(ServiceProfileRequest request) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSourceFor(request));
        return jdbcTemplate.execute((Connection conn) -> {
            Timing t = new Timing();
            try {
                return new DatabaseInfo(conn.getMetaData());
            } finally {
                if (SQL.isTraceEnabled()) {
                    SQL.trace("DB_METADATA {} sec", t.elapsed());
                }
            }
        });
    }

    /**
     * Performs fast connection validation using {@link Connection#isValid(int)}; logs an error if the driver
     * does not support it.
     *
     * @param request Request in behalf of which to perform validation.
     */
    public void validateConnection(ServiceProfileRequest request) {
        // A closed connection, or isValid returning false within timeout seconds, raises
        // SQLTransientConnectionException; a driver that lacks isValid only logs an error, so
        // validation then passes on the closed check alone.
        JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSourceFor(request));
        jdbcTemplate.execute((Connection conn) -> {
            Timing t = new Timing();
            try {
                if (conn.isClosed()) {
                    throw new SQLTransientConnectionException("Connection is closed.");
                }
                try {
                    if (!conn.isValid(timeout)) {
                        throw new SQLTransientConnectionException("Failed to validate connection");
                    }
                } catch (AbstractMethodError | UnsupportedOperationException e) {
                    // Driver does not support Connection.isValid(timeout)
                    LOG.error("JDBC driver does not support isValid()");
                }
            } finally {
                if (SQL.isTraceEnabled()) {
                    SQL.trace("CONN_VALIDATE {} sec", t.elapsed());
                }
            }
            return null;
        });
    }

    /**
     * Answers "tables", "columns" or "primarykeys" from JDBC DatabaseMetaData using the
     * connection's catalog and the query's non-null schema; any other type throws
     * IllegalArgumentException. Rows are lowercase-keyed maps in the order the driver returns
     * them.
     */
    public List<Map<String, Object>> metadata(ServiceProfileRequest request,
                                              String type,
                                              MetadataQuery params) {
        Assert.hasLength(type, "Metadata type not specified");
        JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSourceFor(request));
        List<Map<String, Object>> result = new ArrayList<>();
        jdbcTemplate.execute((Connection conn) -> {
            DatabaseMetaData md = conn.getMetaData();
            if (type.equals("tables")) {
                // Returns available tables, views
                ColumnMapRowMapper rowMapper = new LowercaseColumnMapRowMapper();
                // Only TABLE and VIEW types are listed; the table name pattern is null, so all
                // names in the schema match.
                try (ResultSet rs = md.getTables(conn.getCatalog(), params.getNonNullSchema(), null, new String[]{"TABLE", "VIEW"})) {
                    int i = 0;
                    while (rs.next()) {
                        Map<String, Object> rowMap = rowMapper.mapRow(rs, i);
                        Object schema = rowMap.get("table_schem");
                        // The "table_schem" and "table_cat" lookups rely on the lowercase keys
                        // produced by LowercaseColumnMapRowMapper; a null or empty schema is
                        // replaced by the catalog value.
                        if (schema == null || "".equals(schema.toString())) {
                            // No schema reported: fall back to the catalog
                            rowMap.put("table_schem", rowMap.get("table_cat"));
                        }
                        result.add(rowMap);
                        i++;
                    }
                }
            } else if (type.equals("columns")) {
                // Returns column names for the provided table/schema
                ColumnMapRowMapper rowMapper = new LowercaseColumnMapRowMapper();
                // A null column name pattern returns every column of the matched table.
                try (ResultSet rs = md.getColumns(conn.getCatalog(), params.getNonNullSchema(), params.getTable(), null)) {
                    int i = 0;
                    while (rs.next()) {
                        Map<String, Object> rowMap = rowMapper.mapRow(rs, i);
                        result.add(rowMap);
                        i++;
                    }
                }
            } else if (type.equals("primarykeys")) {
                // Returns primary key information for a specified table/schema
                ColumnMapRowMapper rowMapper = new LowercaseColumnMapRowMapper();
                try (ResultSet rs = md.getPrimaryKeys(conn.getCatalog(), params.getNonNullSchema(), params.getTable())) {
                    int i = 0;
                    while (rs.next()) {
                        Map<String, Object> rowMap = rowMapper.mapRow(rs, i);
                        result.add(rowMap);
                        i++;
                    }
                } catch (SQLFeatureNotSupportedException e) {
                    // The driver does not support primary key metadata
                    LOG.warn("Primary key extraction is not supported: " + e.getMessage());
                }
            } else {
                throw new IllegalArgumentException("Unknown metadata type: [" + type + "]");
            }
            return null;
        });
        return result;
    }

    /**
     * Resolves a column's JDBC type from DatabaseMetaData, caching it per call. The table name is
     * split on dots from the right: "cat.sch.tbl" gives catalog cat, schema sch, table tbl;
     * "a.b.c.d" gives catalog b, schema c, table d. StringUtils.split drops empty parts, so "..t"
     * is just table t, while null, empty or all-dot names fail the notEmpty assertion.
     */
    private int getColumnSqlType(Map<String, Integer> columnCache, String table, String column, Connection connection) throws SQLException {
        Assert.notNull(columnCache, "Null cache found");

        Integer sqlType = columnCache.get(table + "." + column);
        if (sqlType == null) {
            String catalog = null;
            String schema = null;
            String[] names = StringUtils.split(table, '.');
            Assert.notEmpty(names, "Broken table name: " + table);

            table = names[names.length - 1];
            if (names.length >= 2) {
                schema = names[names.length - 2];
            }
            if (names.length >= 3) {
                catalog = names[names.length - 3];
            }

            // The column name is passed as a metadata pattern and only the first matching row's
            // DATA_TYPE is used; no match throws IllegalStateException.
            try (ResultSet rs = connection.getMetaData().getColumns(catalog, schema, table, column)) {
                if (!rs.next()) {
                    throw new IllegalStateException("No metadata for column: " + table + "." + column);
                }
                sqlType = rs.getInt("DATA_TYPE");
            }
            columnCache.put(table + "." + column, sqlType);
        }

        return sqlType;
    }

    /**
     * Runs the query with a one-row cap to read its result metadata, returning one QueryColumn per
     * column in order; a query with no columns throws IllegalArgumentException.
     */
    public List<QueryColumn> explainQuery(ServiceProfileRequest request, MetadataQuery params) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSourceFor(request));
        return jdbcTemplate.execute((Connection conn) -> {
            List<QueryColumn> result = new ArrayList<>();
            try (Statement stmt = conn.createStatement()) {
                stmt.setMaxRows(1);
                try (ResultSet rs = stmt.executeQuery(params.getQuery())) {
                    ResultSetMetaData rsmd = rs.getMetaData();
                    if (rsmd.getColumnCount() <= 0) {
                        throw new IllegalArgumentException("Query returns no columns");
                    }
                    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                        result.add(new QueryColumn(rsmd, i));
                    }
                }
            }
            return result;
        });
    }

    /**
     * Counts time between {@code start} and now in milliseconds, outputs it in human readable format:
     * <br/>
     * For example, with start being 5 seconds ago the result will be "5.000 seconds".
     *
     * @param start Start timestamp (in ms)
     * @return Time since {@code start} up to now in seconds.
     */
    private static String timing(long start) {
        // Millisecond difference divided by 1000 with three decimals, so a start 1,500 ms ago
        // gives "1.500 seconds"; String.format uses the default locale, which decides the decimal
        // separator.
        long millis = ChronoUnit.MILLIS.between(Instant.ofEpochMilli(start), Instant.now());
        return String.format("%.3f seconds", millis / 1000D);
    }

    /**
     * Builds from the shared builder with no cancel consumer, so no request termination hook is
     * installed through this class.
     */
    public DataSource getDataSource() {
        return dataSourceBuilder.build(null);
    }

    @Override
    public void destroy() throws IOException {
        // The builder is destroyed first; the executor then gets up to 5 seconds to finish queued
        // cancel callbacks. Interruption restores the thread's interrupt flag, and other failures
        // are only logged, so destroy does not throw for them.
        dataSourceBuilder.destroy();
        try {
            terminationExecutor.shutdown();
            if (!terminationExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                LOG.warn("Failed to stop termination callback executor in a reasonable time");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // That's all we can do in that case
        } catch (Exception e) {
            LOG.warn("Failed to stop termination callback executor due to exception", e);
        }
    }
}
