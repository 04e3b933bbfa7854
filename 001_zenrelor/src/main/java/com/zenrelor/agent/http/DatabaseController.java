/*
 * Exposes each named database profile over HTTP under /database/{profile}, where every endpoint
 * looks up a DatabaseProfile through the factory and delegates to it. The query, update and
 * async-query endpoints first decode the JSON parameters against the profile's engine. Results are
 * wrapped by success() in a map that carries success=true, and row values pass through
 * encodeResults and encodeForTransfer into [type, value] pairs. The async endpoints submit work to
 * the AsyncExecutor and return a task id, which a later /async/result call redeems. Exceptions
 * from any endpoint reach handleException, which logs them and replies with a JSON error body.
 */
package com.zenrelor.agent.http;

import com.zenrelor.agent.async.AsyncExecutor;
import com.zenrelor.agent.config.ServiceProfileFactory;
import com.zenrelor.agent.db.CustomSqlResult;
import com.zenrelor.agent.db.DatabaseInfo;
import com.zenrelor.agent.db.DatabaseProfile;
import com.zenrelor.agent.db.MetadataQuery;
import com.zenrelor.agent.db.QueryColumn;
import com.zenrelor.agent.db.SqlMultiUpdate;
import com.zenrelor.agent.db.SqlQuery;
import com.zenrelor.agent.db.StoredProcedureResult;
import com.zenrelor.agent.file.FilesystemProfile;
import com.zenrelor.agent.file.OnPremFileURLResolver;
import com.zenrelor.agent.net.AgentRequest;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/database/{profile}", produces = MediaType.APPLICATION_JSON_VALUE)
class DatabaseController {
    /**
     * A separate logger named SQL: handleException sends DataAccessException here, and
     * runMultiUpdate writes its batch-size debug line here, apart from the class logger.
     */
    private static final Logger SQL = LoggerFactory.getLogger("SQL");
    private static final Logger LOG = LoggerFactory.getLogger(DatabaseController.class);

    private final ServiceProfileFactory<DatabaseProfile> databases;
    private final AsyncExecutor asyncExecutor;
    /**
     * Null when no filesystem factory was given; only bulkLoadAsync uses it, and with a null value
     * it fails there with a NullPointerException.
     */
    private final OnPremFileURLResolver onPremFileURLResolver;

    /**
     * Only databases is required. A null files factory leaves onPremFileURLResolver null, and a
     * null asyncExecutor makes every /async endpoint fail its Assert with
     * IllegalArgumentException, which handleException turns into an error reply.
     */
    @Autowired
    DatabaseController(ServiceProfileFactory<DatabaseProfile> databases, ServiceProfileFactory<FilesystemProfile> files, AsyncExecutor asyncExecutor) {
        Assert.notNull(databases, "ServiceProfileFactory is required");
        this.databases = databases;
        this.asyncExecutor = asyncExecutor;
        this.onPremFileURLResolver = files == null ? null : new OnPremFileURLResolver(files);
    }

    /**
     * Builds a controller with no async executor and no file resolver, so only the synchronous
     * endpoints can succeed.
     */
    DatabaseController(ServiceProfileFactory<DatabaseProfile> databases) {
        this(databases, null, null);
    }

    /**
     * The request id attribute is optional (required = false), so request may be null when passed
     * to the profile.
     */
    @RequestMapping(path = "", method = RequestMethod.GET)
    DatabaseInfo showDatabase(@RequestAttribute(value = "ZENRELOR_CURRENT_REQUEST_ID", required = false) AgentRequest request,
                              @PathVariable("profile") String profile) {
        return databases.profile(profile).getDatabaseInfo(request);
    }

    /**
     * Replies with no body when validateConnection returns normally; a failed check surfaces as an
     * exception handled by handleException.
     */
    @RequestMapping(path = "/validate", method = RequestMethod.GET)
    void validate(@RequestAttribute(value = "ZENRELOR_CURRENT_REQUEST_ID", required = false) AgentRequest request,
                  @PathVariable("profile") String profile) {
        databases.profile(profile).validateConnection(request);
    }

    /**
     * The three metadata endpoints differ only in the kind string (tables, columns, primarykeys)
     * passed to metadata along with the same MetadataQuery.
     */
    @RequestMapping(path = "/tables", method = RequestMethod.POST)
    List<Map<String, Object>> showTables(@RequestAttribute(value = "ZENRELOR_CURRENT_REQUEST_ID", required = false) AgentRequest request,
                                         @PathVariable("profile") String profile,
                                         @RequestBody MetadataQuery params) {
        return databases.profile(profile).metadata(request, "tables", params);
    }

    @RequestMapping(path = "/tables/columns", method = RequestMethod.POST)
    List<Map<String, Object>> showColumns(@RequestAttribute(value = "ZENRELOR_CURRENT_REQUEST_ID", required = false) AgentRequest request,
                                          @PathVariable("profile") String profile,
                                          @RequestBody MetadataQuery params) {
        return databases.profile(profile).metadata(request, "columns", params);
    }

    @RequestMapping(path = "/tables/primarykeys", method = RequestMethod.POST)
    List<Map<String, Object>> showPrimaryKeys(@RequestAttribute(value = "ZENRELOR_CURRENT_REQUEST_ID", required = false) AgentRequest request,
                                              @PathVariable("profile") String profile,
                                              @RequestBody MetadataQuery params) {
        return databases.profile(profile).metadata(request, "primarykeys", params);
    }

    /**
     * Parameters are decoded here, on the request thread, so decoding errors reach the caller
     * directly and the task closure captures a finished list. The reply holds only the task id,
     * and the outcome is fetched later through /async/result.
     */
    @RequestMapping(path = "/async/query", method = RequestMethod.POST)
    Map<String, Object> runQueryAsync(@RequestAttribute(value = "ZENRELOR_CURRENT_REQUEST_ID", required = false) AgentRequest request,
                                      @PathVariable("profile") String profile,
                                      @RequestBody SqlQuery query) {
        Assert.notNull(asyncExecutor, "AsyncExecutor not injected");
        DatabaseProfile databaseProfile = databases.profile(profile);
        List<Object> params = new ArrayList<>();
        if (query.getParams() != null) {
            //noinspection RawUseOfParameterizedType
            for (Object o : query.getParams()) {
                // Each parameter must be a List, or the cast fails with ClassCastException, and it
                // is decoded against this profile's database engine.
                params.add(QueryServlet.decodeJsonValue((List) o, databaseProfile.getDatabaseEngine()));
            }
        }
        String taskId = asyncExecutor.submit(() -> {
            // With no target and no staging, the SQL runs as custom SQL with the decoded parameters.
            if (query.getTarget() == null && !query.getStaging()) {
                return databaseProfile.runCustomSql(request, query.getSql(), query.getLimit(), query.getUpdateOnly(), params);
            }
            // Staging takes precedence over target: with staging on, the bulk run gets a null
            // target even when one was sent.
            String target = query.getStaging() ? null : query.getTarget();
            return databaseProfile.runQueryBulk(request, query.getSql(), params, query.getLimit(), query.getOffset(), query.getBatchSize(), target, query.getCsvSettings());
        });
        return success("task_id", taskId);
    }

    /**
     * The three Asserts run before any work, each with its own message. The file URL is then
     * resolved to a local Path before submitting, so a bad URL or a missing resolver fails this
     * call rather than the background task.
     */
    @RequestMapping(path = "/async/bulk_load", method = RequestMethod.POST)
    Map<String, Object> bulkLoadAsync(@RequestAttribute(value = "ZENRELOR_CURRENT_REQUEST_ID", required = false) AgentRequest request,
                                      @PathVariable("profile") String profile,
                                      @RequestBody BulkLoadParams params) {
        Assert.notNull(asyncExecutor, "AsyncExecutor not injected");
        Assert.notNull(params.getFileUrl(), "File URL is not passed");
        Assert.hasLength(profile, "Database profile is not passed");
        Assert.notNull(params.getTableName(), "Table is not passed");

        DatabaseProfile databaseProfile = databases.profile(profile);
        Path filePath = Objects.requireNonNull(onPremFileURLResolver, "File resolved is not defined").resolve(params.getFileUrl());
        String taskId = asyncExecutor.submit(() -> databaseProfile.bulkLoad(request, filePath, params));
        return success("task_id", taskId);
    }

    /**
     * What a pending or unknown task id yields is left to asyncExecutor.result; a failed task
     * surfaces as ExecutionException, which handleException reports.
     */
    @RequestMapping(path = "/async/result", method = RequestMethod.GET)
    Map<String, Object> checkAsyncResult(@RequestAttribute(value = "ZENRELOR_CURRENT_REQUEST_ID", required = false) AgentRequest request,
                                         @PathVariable("profile") String profile,
                                         @RequestParam("task_id") String taskId) throws ExecutionException {
        Assert.notNull(asyncExecutor, "AsyncExecutor not injected");
        return success("result", asyncExecutor.result(taskId));
    }

    @RequestMapping(path = "/query", method = RequestMethod.POST)
    Map<String, Object> runQuery(@RequestAttribute(value = "ZENRELOR_CURRENT_REQUEST_ID", required = false) AgentRequest request,
                                 @PathVariable("profile") String profile,
                                 @RequestBody SqlQuery query) {
        DatabaseProfile databaseProfile = databases.profile(profile);
        List<Object> params = new ArrayList<>();
        if (query.getParams() != null) {
            //noinspection RawUseOfParameterizedType
            for (Object o : query.getParams()) {
                params.add(QueryServlet.decodeJsonValue((List) o, databaseProfile.getDatabaseEngine()));
            }
        }
        // Limit and offset go straight to the profile, and the returned row maps are re-encoded
        // before leaving.
        List<Map<String, Object>> results = databaseProfile.runQuery(request, query.getSql(), params, query.getLimit(), query.getOffset());
        return success("rows", encodeResults(results));
    }

    @RequestMapping(path = "/sql", method = RequestMethod.POST)
    Map<String, Object> runSql(@RequestAttribute(value = "ZENRELOR_CURRENT_REQUEST_ID", required = false) AgentRequest request,
                               @PathVariable("profile") String profile,
                               @RequestBody SqlQuery query) {
        DatabaseProfile databaseProfile = databases.profile(profile);
        // Unlike /query and /update, the parameter list is handed to runCustomSql as received,
        // without passing through decodeJsonValue.
        List<Object> params = query.getParams();
        CustomSqlResult customSqlResult = databaseProfile.runCustomSql(request, query.getSql(), query.getLimit(), query.getUpdateOnly(), params);
        List<Map<String, Object>> resultSet = customSqlResult.getResultSet();
        // A null result set selects the update_count reply; otherwise the rows are encoded and
        // returned.
        return resultSet == null
                ? success("update_count", customSqlResult.getUpdateCount())
                : success("rows", encodeResults(resultSet));
    }

    // Converts every row value into its typed transfer form
    private static List<Map<String, Object>> encodeResults(List<Map<String, Object>> results) {
        // Each row is copied into a LinkedHashMap that keeps the iteration order of the source
        // row. For example, {id=7, name=x} becomes {id=[json-type, 7], name=[string, base64 of
        // x]}.
        List<Map<String, Object>> encodedResults = new ArrayList<>();
        for (Map<String, Object> row : results) {
            Map<String, Object> rowEncoded = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                rowEncoded.put(entry.getKey(), encodeForTransfer(entry.getValue()));
            }
            encodedResults.add(rowEncoded);
        }
        return encodedResults;
    }

    @RequestMapping(path = "/update", method = RequestMethod.POST)
    Map<String, Object> runUpdate(@RequestAttribute(value = "ZENRELOR_CURRENT_REQUEST_ID", required = false) AgentRequest request,
                                  @PathVariable("profile") String profile,
                                  @RequestBody SqlQuery query) {
        DatabaseProfile databaseProfile = databases.profile(profile);
        List<Object> params = new ArrayList<>();
        if (query.getParams() != null) {
            //noinspection RawUseOfParameterizedType
            for (Object o : query.getParams()) {
                params.add(QueryServlet.decodeJsonValue((List) o, databaseProfile.getDatabaseEngine()));
            }
        }
        // The affected-row count from runUpdate is returned under rows_affected.
        int rowsUpdated = databaseProfile.runUpdate(request, query.getSql(), params);
        return success("rows_affected", rowsUpdated);
    }

    @RequestMapping(path = "/query/multi", method = RequestMethod.POST)
    Object runMultiUpdate(@RequestAttribute(value = "ZENRELOR_CURRENT_REQUEST_ID", required = false) AgentRequest request,
                          @PathVariable("profile") String profile,
                          @RequestBody SqlMultiUpdate sql) {
        DatabaseProfile databaseProfile = databases.profile(profile);
        // The debug line lists the size of each parameter batch; for example, batches of 100, 100
        // and 37 values log [100, 100, 37]. The null check keeps a missing params list from being
        // streamed.
        if (SQL.isDebugEnabled() && sql.getParams() != null)
            SQL.debug("Running multi-exec with batches of {} values.", sql.getParams().stream().map(List::size).toList());
        Object result = databaseProfile.multiExec(request, sql);
        // A Number result is wrapped as rows_affected, and a StoredProcedureResult becomes the
        // whole body; any other value, including null, ends in a RuntimeException that
        // handleException reports.
        if (result instanceof Number)
            return success("rows_affected", result);
        if (result instanceof StoredProcedureResult)
            return result;
        throw new RuntimeException("Unknown object type: " + result);
    }

    @RequestMapping(path = "/query/explain", method = RequestMethod.POST)
    List<QueryColumn> explainQuery(@RequestAttribute(value = "ZENRELOR_CURRENT_REQUEST_ID", required = false) AgentRequest request,
                                   @PathVariable("profile") String profile,
                                   @RequestBody MetadataQuery params) {
        return databases.profile(profile).explainQuery(request, params);
    }

    /**
     * Catches exceptions from this controller's endpoints. DataAccessException goes to the SQL
     * logger and others go to the class logger. The reply still uses HTTP 200 with an error body,
     * so callers must check the body rather than the status.
     */
    @ExceptionHandler(Exception.class)
    ResponseEntity<?> handleException(Exception exc) {
        Logger log = exc instanceof DataAccessException ? SQL : LOG;
        log.error("database error", exc);
        return Responses.jsonErr(HttpStatus.OK, QueryServlet.generateHumanReadableErrorMessage(exc));
    }

    /**
     * Returns a two-element [type, value] list. Branch order matters: java.sql.Timestamp,
     * java.sql.Date and java.sql.Time all extend java.util.Date, so they are tested before the
     * java.util.Date branch, which would otherwise catch them.
     */
    private static List<Object> encodeForTransfer(Object value) {
        List<Object> result = new ArrayList<>();

        if (value instanceof String str) {
            result.add("string");
            result.add(TransferUtils.encodeToStringBase64(str));
        } else if (value instanceof Timestamp timestamp) {
            result.add("timestamp");
            // Seconds come from milliseconds divided by 1000, and nanos carry the full fraction;
            // for example, 1500 ms with 500000000 nanos gives [1, 500000000].
            result.add(List.of(timestamp.getTime() / 1000, timestamp.getNanos()));
        } else if (value instanceof LocalDateTime localDateTime) {
            result.add("timestamp");
            // A LocalDateTime has no zone and is read as UTC, so a value one and a quarter seconds
            // past the epoch becomes [1, 250000000].
            Instant instant = localDateTime.toInstant(ZoneOffset.UTC);
            result.add(List.of(instant.getEpochSecond(), instant.getNano()));
        } else if (value instanceof java.sql.Date date) {
            result.add("date");
            result.add(DateTimeFormatter.ISO_DATE.format(date.toLocalDate()));
        } else if (value instanceof java.sql.Time time) {
            // A time of day is tagged string and sent as its ISO local time text, base64-encoded.
            result.add("string");
            String stringValue = DateTimeFormatter.ISO_LOCAL_TIME.format(time.toLocalTime());
            result.add(TransferUtils.encodeToStringBase64(stringValue));
        } else if (value instanceof java.util.Date utilDate) {
            result.add("date");
            // The remaining java.util.Date values become ISO date-time text at UTC offset, tagged
            // date even though they carry a time.
            result.add(DateTimeFormatter.ISO_DATE_TIME.format(utilDate.toInstant().atOffset(ZoneOffset.UTC)));
        } else if (value != null && !(value instanceof Boolean) && !(value instanceof Number) && !(value instanceof Map) && !(value instanceof List)) {
            result.add("string");
            result.add(TransferUtils.encodeToStringBase64(value.toString()));
        } else {
            result.add("json-type");
            result.add(value);
        }

        return result;
    }

    private static Map<String, Object> success(String key, Object value) {
        // Map.of builds an immutable map and throws NullPointerException on a null value, so every
        // caller must pass a non-null value.
        return Map.of("success", true, key, value);
    }
}
