/*
 * Serves POSTed JSON requests that run a query against a named database profile and return the
 * result as JSON. doPost reads the body into a map and answers a "version" request directly.
 * Otherwise it checks profile and query, decodes each typed parameter with decodeJsonValue and
 * branches on query_type. Plain selects stream rows straight to the response through a
 * JsonResponse and a row encoder, while the other types build the whole body in a StringWriter
 * first. Failures become a JSON object with success false and a message from
 * generateHumanReadableErrorMessage. encodeJsonValue and decodeJsonValue define the tagged array
 * format that values travel in.
 */
package com.zenrelor.agent.http;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.zenrelor.agent.Config;
import com.zenrelor.agent.config.ServiceProfileFactory;
import com.zenrelor.agent.db.ArrayValue;
import com.zenrelor.agent.db.DatabaseProfile;
import com.zenrelor.agent.db.Engine;
import com.zenrelor.agent.db.JsonRowEncoder;
import com.zenrelor.agent.db.MetadataQuery;
import com.zenrelor.agent.db.RowEncoder;
import com.zenrelor.agent.db.StoredProcedureResult;
import com.zenrelor.agent.db.StructValue;
import com.zenrelor.agent.net.AgentRequest;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.postgresql.core.Field;
import org.postgresql.jdbc.PgResultSetMetaData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class QueryServlet extends HttpServlet {

	private static final long serialVersionUID = 0L;

	private static final Logger LOG = LoggerFactory.getLogger(QueryServlet.class);
	/**
	 * Separate logger named SQL: at trace level it prints profile, type, query and decoded
	 * parameters, and at debug level only the profile, type and a cropped query.
	 */
	private static final Logger SQL = LoggerFactory.getLogger("SQL");

	private final transient ServiceProfileFactory<DatabaseProfile> databases;
	private transient JsonResponseFactory jsonResponseFactory;
	/**
	 * Reflective handle to the non-public getField(int) of the PostgreSQL metadata class, or null
	 * when no profile uses a PostgreSQL driver; the describe branch adds pg_oid and pg_mod only
	 * when it is set.
	 */
	private final transient Method pgFieldAccessor;

	QueryServlet(final JsonResponseFactory jsonResponseFactory, final ServiceProfileFactory<DatabaseProfile> databases) {
		this.jsonResponseFactory = jsonResponseFactory;
		this.databases = databases;
		// Resolved once, from the profiles known at construction time.
		this.pgFieldAccessor = findPgFieldAccessorOrNull(databases.allProfiles());
	}

	/**
	 * Stops at the first profile whose driver class name contains "postgresql", so the method is
	 * looked up once however many such profiles exist. A driver whose metadata class lacks the
	 * method makes construction fail with IllegalStateException, not later describe calls.
	 */
	private static Method findPgFieldAccessorOrNull(final Collection<DatabaseProfile> profiles) {
		Method accessor = null;
		for (final DatabaseProfile profile : profiles) {
			if (!profile.getEngine().getDriverClassName().contains("postgresql")) {
				continue;
			}
			try {
				accessor = PgResultSetMetaData.class.getDeclaredMethod("getField", int.class);
				accessor.setAccessible(true);
			} catch (final NoSuchMethodException e) {
				throw new IllegalStateException("Unable to locate getField(int) method in PgResultSetMetaData", e);
			}
			break;
		}
		return accessor;
	}

	/**
	 * Replaces the factory used to open streaming select responses; later select requests use the
	 * new one.
	 */
	void setJsonResponseFactory(final JsonResponseFactory jsonResponseFactory) {
		this.jsonResponseFactory = jsonResponseFactory;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		Assert.notNull(databases, "Missing database connector reference (uninitialized)");
		final JsonFactory jsonFactory = new JsonFactory();
		final ObjectMapper mapper = new ObjectMapper();
		final Map<String, Object> requestData;
		// The whole body is parsed as one JSON object; a body that is not valid JSON throws here,
		// before the error-handling try below, so it gets no success-false reply.
		try (InputStream inp = request.getInputStream()) {
			requestData = mapper.readValue(inp, Map.class);
		}
		// Read from a request attribute and passed through to every connector call; the servlet
		// itself never inspects it.
		final AgentRequest agentRequest = (AgentRequest) request.getAttribute("ZENRELOR_CURRENT_REQUEST_ID");
		final String profile = (String) requestData.get("profile");
		final String query = (String) requestData.get("query");
		final String queryType = (String) requestData.get("query_type");

		// Each parameter is itself a tagged list decoded below; the unchecked cast means a wrongly
		// shaped element fails only when decoded, inside the error-handling try.
		final List<List<Object>> rawParams = (List<List<Object>>) requestData.get("params");

		// Version requests skip profile and query validation and need no database.
		if ("version".equals(queryType)) {
			response.setCharacterEncoding("utf-8");
			response.setContentType("application/json");
			try (
				final OutputStream out = response.getOutputStream();
				final JsonGenerator json = jsonFactory.createGenerator(out, JsonEncoding.UTF8);
			) {
				json.writeStartObject();
				json.writeObjectField("version", Config.getVersion());
				json.writeEndObject();
			}
			return;
		}

		try {
			if (!StringUtils.hasLength(profile)) {
				throw new MalformedRequestException("Missing profile");
			}
			if (!StringUtils.hasLength(query)) {
				throw new MalformedRequestException("Missing query");
			}
			final DatabaseProfile connector = databases.profile(profile);
			if (connector == null) {
				throw new MalformedRequestException("Database configuration not available.");
			}
			final List<Object> params = new ArrayList<>();
			if (rawParams != null) {
				for (final List<Object> param : rawParams) {
					// Decoding needs the profile's engine, because LOB parameters use its
					// LobHandler and zoned timestamps depend on its binding strategy.
					params.add(QueryServlet.decodeJsonValue(param, connector.getEngine()));
				}
			}
			if (SQL.isTraceEnabled()) {
				SQL.trace("Profile: {}", profile);
				SQL.trace("Query type: {}", queryType);
				SQL.trace("Query: {}", query);
				SQL.trace("Params: {}", params);
			} else if (SQL.isDebugEnabled()) {
				SQL.debug("=> " + profile + (queryType == null ? "" : " " + queryType));
				SQL.debug(cropQuery(query));
			}
			// A missing query_type means select. Rows are streamed, so the opening callback writes
			// the success envelope before the first row and the closing callback finishes it after
			// the last; the row count is returned afterwards.
			if (queryType == null || queryType.equals("select")) {
				try (final JsonResponse jsonResponse = jsonResponseFactory.create(response)) {
					try {
						// Cast to Integer, so the limit must arrive as a JSON integer that fits in
						// an int; an absent limit is passed on as null.
						final Integer limit = (Integer) requestData.get("limit");
						final JsonGenerator json = jsonResponse.json();
						// Gives the generator a codec so that writeObject calls on it can
						// serialize arbitrary values.
						json.setCodec(new ObjectMapper());
						final int rowCount = connector.streamingSelect(
							agentRequest, query, params, limit,
							()-> {
								json.writeStartObject();
								json.writeFieldName("success");
								json.writeBoolean(true);
								json.writeFieldName("rows");
								json.writeStartArray();
							},
							newRowEncoder(json),
							()->{
								json.writeEndArray();
								json.writeEndObject();
							});
						SQL.debug("({} rows)", rowCount);
					} catch (final Exception | OutOfMemoryError | LinkageError e) {
						LOG.error("Error during database query: [" + cropQuery(query) + "]", e);
						jsonResponse.reset();
						final JsonGenerator json = jsonResponse.json();
						json.writeStartObject();
						json.writeObjectField("success", false);
						json.writeObjectField("error", generateHumanReadableErrorMessage(e));
						json.writeEndObject();
					} catch (final Throwable e) {
						LOG.error("Unexpected runtime error: " + e, e);
						throw e;
					}
				}
				return;
			}
			// Non-streaming types buffer the complete JSON in memory, so an exception part-way
			// leaves nothing on the response and the outer catch can replace it.
			final StringWriter sw = new StringWriter();
			try (final JsonGenerator json = jsonFactory.createGenerator(sw)) {
				if ("multiselect".equals(queryType)) {
					final StoredProcedureResult result = connector.multiselect(agentRequest, query, params);

					json.writeStartObject();
					json.writeFieldName("success");
					json.writeBoolean(true);
					json.writeFieldName("datasets");
					json.writeStartArray();
					for (final List<Map<String, Object>> dataset : result.getDatasets()) {
						QueryServlet.renderResult(json, dataset);
					}
					json.writeEndArray();
					// The output key is left out entirely when there are no output parameters.
					if (!result.getOutputParameters().isEmpty()) {
						json.writeFieldName("output");
						json.writeStartArray();
						for (final Object value : result.getOutputParameters()) {
							QueryServlet.encodeJsonValue(json, value);
						}
						json.writeEndArray();
					}
					json.writeEndObject();
				} else if ("update".equals(queryType) || "delete".equals(queryType) || "rows_affected".equals(queryType)) {
					final int rowsAffected = connector.update(agentRequest, query, params);
					json.writeStartObject();
					json.writeFieldName("success");
					json.writeBoolean(true);
					json.writeFieldName("rows_affected");
					json.writeNumber(rowsAffected);
					json.writeEndObject();
				} else if ("insert".equals(queryType)) {
					final KeyHolder keys = connector.insert(agentRequest, query, params);
					json.writeStartObject();
					json.writeFieldName("success");
					json.writeBoolean(true);
					// With no key holder, inserted_id is absent. Otherwise it is the single key of
					// the first generated row if that key is a Number, else null. For example
					// [{id=42}] gives 42, and [{id=42, code=x}] gives null because the row has two
					// columns.
					if (keys != null) {
						json.writeFieldName("inserted_id");

						Map<String, Object> firstKey = null;
						if (keys.getKeyList().size() > 0) {
							firstKey = keys.getKeyList().get(0);
						}
						if (firstKey != null && firstKey.size() == 1) {
							Iterator<Object> keyIter = firstKey.values().iterator();
							if (keyIter.hasNext()) {
								Object key = keyIter.next();
								if (!(key instanceof Number)) {
									json.writeNull();
								} else {
									json.writeObject(key);
								}
							} else {
								json.writeNull();
							}

						} else {
							json.writeNull();
						}
					}
					json.writeEndObject();
				} else if ("describe".equals(queryType)) {
					// The callback receives the statement's result-set metadata. Columns are
					// 1-based, and checked SQL and IO exceptions are wrapped so they can leave the
					// lambda and reach the outer catch.
					connector.describe(agentRequest, query, params, rsmd -> {
						try {
							json.writeStartObject();
							json.writeFieldName("success");
							json.writeBoolean(true);
							json.writeFieldName("columns");
							json.writeStartArray(rsmd.getColumnCount());
							for (int i = 1; i <= rsmd.getColumnCount(); i++) {
								json.writeStartObject();
								json.writeStringField("name", rsmd.getColumnName(i));
								json.writeStringField("type", rsmd.getColumnTypeName(i));
								json.writeNumberField("length", rsmd.getPrecision(i));
								// Scale is written only when positive, so columns with zero scale
								// omit it.
								if (rsmd.getScale(i) > 0) {
									json.writeNumberField("scale", rsmd.getScale(i));
								}
								// OID and type modifier are added only when the metadata really is
								// PostgreSQL's and the accessor was found. A reflective failure is
								// logged, and that column simply lacks the two fields.
								if (rsmd instanceof PgResultSetMetaData && pgFieldAccessor != null) {
									try {
										final Field pgField = (Field) pgFieldAccessor.invoke(rsmd, i);
										json.writeNumberField("pg_oid", pgField.getOID());
										json.writeNumberField("pg_mod", pgField.getMod());
									} catch (final IllegalAccessException | InvocationTargetException rex) {
										LOG.error("Unable to invoke getFields(int) method for column index " + i, rex);
									}
								}
								json.writeEndObject();
							}
							json.writeEndArray();
							json.writeEndObject();
						} catch (SQLException | IOException e1) {
							throw new RuntimeException(e1);
						}
					});
				} else if ("metadata".equals(queryType)) {
					// Metadata requests take the string field type and a separate params2 object
					// for catalog, schema and table; the decoded params list is not used.
					final String type = (String) requestData.get("type");
					final Map<String, Object> metaParams = (Map<String, Object>) requestData.get("params2");
					final MetadataQuery mq = new MetadataQuery();
					mq.setCatalog((String) metaParams.get("catalog"));
					mq.setSchema((String) metaParams.get("schema"));
					mq.setTable((String) metaParams.get("table"));
					final List<Map<String, Object>> result = connector.metadata(agentRequest, type, mq);
					json.writeStartObject();
					json.writeFieldName("success");
					json.writeBoolean(true);
					json.writeFieldName("metadata");
					new ObjectMapper().writeValue(json, result);
					json.writeEndObject();
				} else {
					throw new UnsupportedOperationException("Query type: " + queryType + " is not supported.");
				}
			}
			// Content length is the UTF-8 byte count, not the character count, so multi-byte
			// characters are sized correctly.
			final byte[] result = sw.toString().getBytes(StandardCharsets.UTF_8);
			response.setCharacterEncoding("utf-8");
			response.setContentType("application/json");
			response.setContentLength(result.length);
			try (final OutputStream out = response.getOutputStream()) {
				out.write(result);
			}
		} catch (final Exception e) {
			// Catches failures from validation, decoding, the non-streaming queries and writing.
			// reset clears buffered headers and body before the error object replaces them.
			LOG.error("Database error: [" + query + "]", e);
			response.reset();
			response.setCharacterEncoding("utf-8");
			response.setContentType("application/json");
			try (
				final OutputStream out = response.getOutputStream();
				final JsonGenerator json = jsonFactory.createGenerator(out, JsonEncoding.UTF8);
			) {
				json.writeStartObject();
				json.writeObjectField("success", false);
				json.writeObjectField("error", generateHumanReadableErrorMessage(e));
				json.writeEndObject();
			}
		}
	}

	/**
	 * Uses the root cause, falling back to e itself. SQL errors give message plus SQLState, with a
	 * connection-failure prefix only when the outer exception is SQLTransientConnectionException.
	 * Malformed requests and Spring retrieval failures give the bare message, and anything else
	 * gives toString, which includes the class name.
	 */
	public static String generateHumanReadableErrorMessage(final Throwable e) {
		Throwable rootCause = ExceptionUtils.getRootCause(e);
		if (rootCause == null) {
			rootCause = e;
		}
		if (rootCause instanceof SQLException) {
			final String readableMessage;
			if (e instanceof SQLTransientConnectionException) {
				readableMessage = "Failed to connect to the database: " + e.getMessage() + ". ";
			} else {
				readableMessage = "";
			}
			return readableMessage + rootCause.getMessage() + ": " + ((SQLException) rootCause).getSQLState();
		} else if (rootCause instanceof MalformedRequestException || rootCause instanceof DataRetrievalFailureException) {
			return rootCause.getMessage();
		} else {
			return rootCause.toString();
		}
	}

	/**
	 * Writes each value as a JSON array whose first element is a type tag. Strings, byte arrays,
	 * times and unrecognised objects become "string" with base64 text, Timestamp becomes seconds
	 * and nanos, dates become ISO text, arrays and structs recurse, and null, booleans, numbers,
	 * lists and maps become "json-type".
	 */
	public static void encodeJsonValue(final JsonGenerator json, final Object value) throws IOException {
		json.writeStartArray();
		if (value instanceof String) {
			final String str = (String) value;
			json.writeString("string");
			json.writeString(TransferUtils.encodeToStringBase64(str));
		} else if (value instanceof byte[]) {
			final byte[] bytes = (byte[]) value;
			json.writeString("string");
			json.writeString(TransferUtils.encodeToStringBase64(bytes));
		} else if (value instanceof Timestamp) {
			final Timestamp timestamp = (Timestamp) value;
			json.writeString("timestamp");
			json.writeStartArray();
			// getTime is in milliseconds, so dividing by 1000 truncates to whole seconds and the
			// sub-second part travels only as nanos. For example, 1500 ms with 500000000 nanos
			// gives [1, 500000000].
			json.writeNumber(timestamp.getTime() / 1000L);
			json.writeNumber(timestamp.getNanos());
			json.writeEndArray();
		} else if (value instanceof LocalDateTime) {
			final LocalDateTime localDateTime = (LocalDateTime) value;
			json.writeString("timestamp");
			json.writeStartArray();
			// LocalDateTime has no zone, so it is read as UTC to get epoch seconds.
			final Instant instant = localDateTime.toInstant(ZoneOffset.UTC);
			json.writeNumber(instant.getEpochSecond());
			json.writeNumber(instant.getNano());
			json.writeEndArray();
		} else if (value instanceof java.sql.Date) {
			final java.sql.Date date = (java.sql.Date) value;
			json.writeString("date");
			json.writeString(DateTimeFormatter.ISO_DATE.format(date.toLocalDate()));
		} else if (value instanceof java.sql.Time) {
			// Time is sent as base64 ISO local-time text under the string tag, not as a type of
			// its own.
			final java.sql.Time time = (Time) value;
			json.writeString("string");
			final String stringValue = DateTimeFormatter.ISO_LOCAL_TIME.format(time.toLocalTime());
			json.writeString(TransferUtils.encodeToStringBase64(stringValue));
		} else if (value instanceof java.util.Date) {
			final java.util.Date date = (java.util.Date) value;
			json.writeString("date");
			json.writeString(DateTimeFormatter.ISO_DATE_TIME.format(date.toInstant().atOffset(ZoneOffset.UTC)));
		} else if (value instanceof ArrayValue) {
			final ArrayValue arrayValue = (ArrayValue) value;
			json.writeString("array");
			json.writeStartArray();
			for (final Object element : arrayValue.elements()) {
				encodeJsonValue(json, element);
			}
			json.writeEndArray();
		} else if (value instanceof StructValue) {
			final StructValue structValue = (StructValue) value;
			json.writeString("struct");
			json.writeStartObject();
			for (final Map.Entry<String, Object> entry : structValue.elements().entrySet()) {
				json.writeFieldName(entry.getKey());
				encodeJsonValue(json, entry.getValue());
			}
			json.writeEndObject();
		} else if (value == null || value instanceof Boolean || value instanceof Number || value instanceof List<?> || value instanceof Map<?, ?>) {
			json.writeString("json-type");
			json.writeObject(value);
		} else {
			json.writeString("string");
			json.writeString(TransferUtils.encodeToStringBase64(value.toString()));
		}
		json.writeEndArray();
	}

	/**
	 * Reverse of the encoding, used for request parameters. Element 0 is the type tag, element 1
	 * the value, and an optional element 2 a qualifier that refines the type. Fewer than two
	 * elements is rejected.
	 */
	public static Object decodeJsonValue(final List<Object> encodedValue, final Engine engine) {
		if (encodedValue == null || encodedValue.size() < 2) {
			throw new IllegalArgumentException("Illegal encoded value: " + encodedValue);
		}
		final String type = (String) encodedValue.get(0);
		final Object value = encodedValue.get(1);
		final String qulifier = encodedValue.size() >= 3 ? (String) encodedValue.get(2) : null;
		Objects.requireNonNull(type, "Broken json type");
		if (type.equals("string")) {
			// The value is trimmed before base64 decoding, and the bytes are read as UTF-8.
			return new String(TransferUtils.decodeBase64(value.toString().trim()), StandardCharsets.UTF_8);
		} else if (type.equals("data")) {
			// A clob, nclob or blob qualifier wraps the data as a typed LOB parameter using the
			// engine's LobHandler; without one the result is just the raw bytes.
			if ("clob".equalsIgnoreCase(qulifier) || "nclob".equalsIgnoreCase(qulifier)) {
				final String str = new String(TransferUtils.decodeBase64(value.toString().trim()), StandardCharsets.UTF_8);
				final int sqlType = Types.CLOB;
				return new SqlParameterValue(sqlType, new SqlLobValue(str, engine.getLobHandler()));
			} else if ("blob".equalsIgnoreCase(qulifier)) {
				final int sqlType = Types.BLOB;
				final byte[] raw = TransferUtils.decodeBase64(value.toString().trim());
				return new SqlParameterValue(sqlType, new SqlLobValue(raw, engine.getLobHandler()));
			} else {
				return TransferUtils.decodeBase64(value.toString().trim());
			}
		} else if (type.equals("date")) {
			// Tries a plain ISO date first and then a full ISO date-time, keeping only its date
			// part; text matching neither throws from the second parse.
			try {
				return Date.valueOf(LocalDate.parse(value.toString(), DateTimeFormatter.ISO_DATE));
			} catch (DateTimeParseException ex) {
				return Date.valueOf(LocalDate.parse(value.toString(), DateTimeFormatter.ISO_DATE_TIME));
			}
		} else if (type.equals("time")) {
			// With the timestamp qualifier, epoch seconds and nanos sit at indexes 3 and 4, with
			// an optional zone id at index 5. The zone is used only if the engine's binding
			// strategy supports zoned values; otherwise the instant becomes a Timestamp.
			if ("timestamp".equals(qulifier)) {
				if (encodedValue.size() < 5) {
					throw new IllegalArgumentException("Bad representation of timestamp: at least 5 elements expected, got " + encodedValue);
				}
				final long seconds = ((Number) encodedValue.get(3)).longValue();
				final int nanos = ((Number) encodedValue.get(4)).intValue();
				final Instant instant = Instant.ofEpochSecond(seconds, nanos);
				if (engine.getParameterBindingStrategy().supportsZonedDateTime() && encodedValue.size() > 5) {
					final ZoneId zoneId = ZoneId.of((String) encodedValue.get(5));
					return ZonedDateTime.ofInstant(instant, zoneId);
				}
				return Timestamp.from(instant);
			} else {
				// Without a qualifier the value is fractional epoch seconds. For 1.25 the millis
				// are 1250, and setNanos then sets 250000000, replacing the sub-second part that
				// came from the millis.
				final BigDecimal time = BigDecimal.valueOf(((Number) value).doubleValue());
				final Timestamp ts = new Timestamp(time.scaleByPowerOfTen(3).toBigInteger().longValue());
				ts.setNanos(time.remainder(BigDecimal.ONE).scaleByPowerOfTen(9).intValue());
				return ts;
			}
		} else if (type.equals("timestamp")) {
			// Matches the encoder's timestamp form: the value is [seconds, nanos].
			final List<Number> parts = (List<Number>) value;
			final long seconds = parts.get(0).longValue();
			final long nanos = parts.get(1).longValue();
			return Timestamp.from(Instant.ofEpochSecond(seconds, nanos));
		} else if (type.equals("json-type")) {
			// The number qualifier turns the value into a BigDecimal through its string form;
			// otherwise the parsed JSON value passes through unchanged.
			return "number".equals(qulifier) ? new BigDecimal(value.toString()) : value;
		} else if (type.equals("struct")) {
			// Structs and arrays need a non-empty qualifier, which is kept as the value's type
			// name. Each member is itself an encoded value decoded recursively, and a
			// LinkedHashMap keeps struct field order.
			if (qulifier == null) {
				throw new IllegalArgumentException("Bad representation of struct: missing data type qualifier");
			} else if (qulifier.isEmpty()) {
				throw new IllegalArgumentException("Bad representation of struct: empty data type qualifier");
			} else if (!(value instanceof Map)) {
				throw new IllegalArgumentException("Bad representation of struct: got " + value.getClass().getSimpleName() + " instead of Map");
			}
			@SuppressWarnings("unchecked") final Map<String, List<Object>> map = (Map<String, List<Object>>) value;
			final Map<String, Object> elements = Maps.newLinkedHashMapWithExpectedSize(map.size());
			for (final Entry<String, List<Object>> entry : map.entrySet()) {
				elements.put(entry.getKey(), decodeJsonValue(entry.getValue(), engine));
			}
			return new StructValue(qulifier, elements);
		} else if (type.equals("array")) {
			if (qulifier == null) {
				throw new IllegalArgumentException("Bad representation of array: missing data type qualifier");
			} else if (qulifier.isEmpty()) {
				throw new IllegalArgumentException("Bad representation of array: empty data type qualifier");
			} else if (!(value instanceof List)) {
				throw new IllegalArgumentException("Bad representation of array: got " + value.getClass().getSimpleName() + " instead of List");
			}
			@SuppressWarnings("unchecked") final List<List<Object>> list = (List<List<Object>>) value;
			final Object[] elements = list.stream().map(x -> decodeJsonValue(x, engine)).toArray(Object[]::new);
			return new ArrayValue(qulifier, elements);
		} else {
			throw new UnsupportedOperationException("Unsupported JSON type [" + type + "]");
		}
	}

	/**
	 * Writes a dataset as a JSON array of objects, one per row, with each column value in the
	 * tagged form of encodeJsonValue.
	 */
	public static void renderResult(final JsonGenerator json, final List<Map<String, Object>> rows) throws IOException {
		json.writeStartArray();
		for (final Map<String, Object> row : rows) {
			json.writeStartObject();
			for (final Entry<String, Object> e : row.entrySet()) {
				json.writeFieldName(e.getKey());
				encodeJsonValue(json, e.getValue());
			}
			json.writeEndObject();
		}
		json.writeEndArray();
	}

	/**
	 * Protected so a subclass can change how streamed select rows are written.
	 */
	protected RowEncoder<Map<String, Object>> newRowEncoder(final JsonGenerator json) {
		return new JsonRowEncoder(json);
	}


	/**
	 * Queries longer than 200 characters keep their first 200 and note the full length; for
	 * example, a 500-character query ends with "... (long query of 500 characters)".
	 */
	public static String cropQuery(final String query) {
		if (query.length() > 200) {
			return query.substring(0, 200) + "... (long query of " + query.length() + " characters)";
		}
		return query;
	}

	/**
	 * Null in gives null out. Strings longer than len keep len characters plus three dots, so a
	 * result can be len + 3 long.
	 */
	public static String crop(final String str, final int len) {
		if (str == null) {
			return null;
		}
		if (str.length() > len) {
			return str.substring(0, len) + "...";
		}
		return str;
	}
}
