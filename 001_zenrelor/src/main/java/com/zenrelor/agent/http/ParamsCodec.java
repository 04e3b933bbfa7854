/*
 * Converts parameter values to and from a tagged JSON form, where each value is a JSON array that
 * starts with a type tag followed by its payload. encodeJsonValue writes values through a Jackson
 * generator, and decodeJsonValue reads the parsed lists back into objects that can be bound over
 * JDBC. Decoding uses the Engine for LOB handling and to check whether zoned timestamps are
 * supported. Arrays and structs recurse into both methods, and decodeRawParamsList decodes each
 * element of a parameter list.
 */
package com.zenrelor.agent.http;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.collect.Maps;
import com.zenrelor.agent.db.ArrayValue;
import com.zenrelor.agent.db.DatabaseProfile;
import com.zenrelor.agent.db.Engine;
import com.zenrelor.agent.db.StructValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.support.SqlLobValue;

public class ParamsCodec {

    /**
     * Writes [tag, payload] with no qualifier. The branches are tested in order, so Timestamp,
     * java.sql.Date and Time, which all extend java.util.Date, must stay above the java.util.Date
     * branch or they would be written as full date-times.
     */
    public static void encodeJsonValue(JsonGenerator json, Object value) throws IOException {
        json.writeStartArray();

        if (value instanceof String) {
            json.writeString("string");
            // Strings go out as base64 under "string", so whitespace and non-ASCII text pass
            // through the JSON unchanged.
            json.writeString(TransferUtils.encodeToStringBase64((String) value));

        } else if (value instanceof byte[]) {
            json.writeString("string");
            // Byte arrays share the "string" tag, so the decoder turns them back into a UTF-8
            // String.
            json.writeString(TransferUtils.encodeToStringBase64((byte[]) value));

        } else if (value instanceof Timestamp timestamp) {
            json.writeString("timestamp");
            json.writeStartArray();
            // Integer division drops the milliseconds, and getNanos carries the whole sub-second
            // part. For example, getTime 1500 with nanos 500000000 is written as [1, 500000000].
            json.writeNumber(timestamp.getTime() / 1000);
            json.writeNumber(timestamp.getNanos());
            json.writeEndArray();

        } else if (value instanceof LocalDateTime localDateTime) {
            json.writeString("timestamp");
            json.writeStartArray();
            // The wall-clock fields are read as UTC, so 1970-01-01T00:00:01.25 becomes [1,
            // 250000000].
            Instant instant = localDateTime.toInstant(ZoneOffset.UTC);
            json.writeNumber(instant.getEpochSecond());
            json.writeNumber(instant.getNano());
            json.writeEndArray();

        } else if (value instanceof java.sql.Date date) {
            json.writeString("date");
            // Writes only the local date in ISO form, with no time or offset.
            json.writeString(DateTimeFormatter.ISO_DATE.format(date.toLocalDate()));

        } else if (value instanceof Time time) {
            // A Time is sent as a base64 ISO time string, so it decodes as a plain String, not as
            // a Time.
            json.writeString("string");
            String timeString = DateTimeFormatter.ISO_LOCAL_TIME.format(time.toLocalTime());
            json.writeString(TransferUtils.encodeToStringBase64(timeString));

        } else if (value instanceof java.util.Date date) {
            json.writeString("date");
            // A plain java.util.Date keeps its full instant with a UTC offset. The decoder's
            // "date" branch accepts this through its date-time fallback and keeps only the date.
            json.writeString(DateTimeFormatter.ISO_DATE_TIME.format(date.toInstant().atOffset(ZoneOffset.UTC)));

        } else if (value instanceof ArrayValue) {
            var array = (ArrayValue) value;
            json.writeString("array");
            json.writeStartArray();
            // Each element becomes its own nested [tag, payload] array. The ArrayValue's own type
            // name is not written.
            for (var elem : array.elements()) {
                encodeJsonValue(json, elem);
            }
            json.writeEndArray();

        } else if (value instanceof StructValue) {
            var struct = (StructValue) value;
            json.writeString("struct");
            json.writeStartObject();
            // Fields are written in the iteration order of the struct's element map, and each
            // field value is a nested tagged array.
            for (var entry : struct.elements().entrySet()) {
                json.writeFieldName(entry.getKey());
                encodeJsonValue(json, entry.getValue());
            }
            json.writeEndObject();

        } else if (value == null || value instanceof Boolean || value instanceof Number
                || value instanceof List
                || value instanceof Map) {
            // Nulls, booleans, numbers, lists and maps are written as native JSON through the
            // generator's object writer, so items inside a List or Map get no tags.
            json.writeString("json-type");
            json.writeObject(value);

        } else {
            // Any other type falls back to its toString text, sent as base64.
            json.writeString("string");
            json.writeString(TransferUtils.encodeToStringBase64(value.toString()));
        }

        json.writeEndArray();
    }

    /**
     * Expects [type, payload, optional qualifier, extra fields...]. A null list or one with fewer
     * than two items is rejected. A tag that is not a String fails on the cast.
     */
    public static Object decodeJsonValue(List<Object> encodedValue, Engine engine) {
        if (encodedValue == null || encodedValue.size() < 2)
            throw new IllegalArgumentException("Illegal encoded value: " + encodedValue);

        String type = (String) encodedValue.get(0);
        Object value = encodedValue.get(1);
        String qualifier = encodedValue.size() >= 3 ? (String) encodedValue.get(2) : null;
        Objects.requireNonNull(type, "Broken json type");

        if (type.equals("string")) {
            // trim drops whitespace around the base64 text before decoding.
            return new String(TransferUtils.decodeBase64(value.toString().trim()), StandardCharsets.UTF_8);

        } else if (type.equals("data")) {
            // A CLOB or NCLOB qualifier binds the text as Types.CLOB, wrapped in a SqlLobValue
            // that uses the engine's LobHandler.
            if ("clob".equalsIgnoreCase(qualifier) || "nclob".equalsIgnoreCase(qualifier)) {
                String str = new String(TransferUtils.decodeBase64(value.toString().trim()), StandardCharsets.UTF_8);
                int sqlType = Types.CLOB;
                return new SqlParameterValue(sqlType, new SqlLobValue(str, engine.getLobHandler()));

            } else if ("blob".equalsIgnoreCase(qualifier)) {
                byte[] data = TransferUtils.decodeBase64(value.toString().trim());
                int sqlType = Types.BLOB;
                return new SqlParameterValue(sqlType, new SqlLobValue(data, engine.getLobHandler()));
            }

            // Any other qualifier, or none at all, gives the raw decoded bytes.
            return TransferUtils.decodeBase64(value.toString().trim());

        } else if (type.equals("date")) {
            try {
                // A plain ISO date is tried first. If that parse fails, the text is parsed as an
                // ISO date-time and only its date part is kept, and this second parse can throw in
                // turn.
                return java.sql.Date.valueOf(LocalDate.parse(value.toString(), DateTimeFormatter.ISO_DATE));
            } catch (DateTimeParseException e) {
                // fall back to a date-time representation
                return java.sql.Date.valueOf(LocalDate.parse(value.toString(), DateTimeFormatter.ISO_DATE_TIME));
            }

        } else if (type.equals("time")) {
            // With the "timestamp" qualifier, epoch seconds and nanos come from items 3 and 4, and
            // the payload in item 1 is not read.
            if ("timestamp".equals(qualifier)) {
                if (encodedValue.size() < 5) {
                    throw new IllegalArgumentException("Bad representation of timestamp: at least 5 elements expected, got " + encodedValue);
                }

                long seconds = ((Number) encodedValue.get(3)).longValue();
                int nanos = ((Number) encodedValue.get(4)).intValue();
                Instant instant = Instant.ofEpochSecond(seconds, nanos);
                // A zone id in item 5 is used only when the engine supports zoned date-times.
                // Otherwise the same instant is returned as a Timestamp.
                if (engine.getParameterBindingStrategy().supportsZonedDateTime() && encodedValue.size() > 5) {
                    ZoneId zoneId = ZoneId.of((String) encodedValue.get(5));
                    return ZonedDateTime.ofInstant(instant, zoneId);
                } else {
                    return Timestamp.from(instant);
                }

            } else {
                // The payload must be a JSON number of epoch seconds. For example, 1.5
                // gives millis 1500 and then nanos 500000000, which replaces the sub-second part
                // set by the constructor.
                BigDecimal time = BigDecimal.valueOf(((Number) value).doubleValue());
                var ts = new Timestamp(time.scaleByPowerOfTen(3).toBigInteger().longValue());
                ts.setNanos(time.remainder(BigDecimal.ONE).scaleByPowerOfTen(9).intValue());
                return ts;
            }

        } else if (type.equals("timestamp")) {
            // The payload is the [seconds, nanos] pair that encodeJsonValue writes for Timestamp
            // and LocalDateTime.
            List<Number> parts = (List<Number>) value;
            long seconds = parts.get(0).longValue();
            long nanos = parts.get(1).longValue();
            return Timestamp.from(Instant.ofEpochSecond(seconds, nanos));

        } else if (type.equals("json-type")) {
            // The "number" qualifier turns the payload's text into a BigDecimal, so 12.5 becomes
            // BigDecimal 12.5. Without it, the payload is returned as Jackson parsed it.
            return "number".equals(qualifier) ? new BigDecimal(value.toString()) : value;

        } else if (type.equals("struct")) {
            // The qualifier is the struct's type name and must be present and non-empty.
            if (qualifier == null) {
                throw new IllegalArgumentException("Bad representation of struct: missing data type qualifier");
            } else if (qualifier.isEmpty()) {
                throw new IllegalArgumentException("Bad representation of struct: empty data type qualifier");
            }
            if (!(value instanceof Map)) {
                throw new IllegalArgumentException("Bad representation of struct: got " + value.getClass().getSimpleName() + " instead of Map");
            }
            Map<String, List<Object>> input = (Map<String, List<Object>>) value;
            // A linked map keeps the fields in the order the input map gives them, and each field
            // value is decoded recursively.
            Map<String, Object> elements = Maps.newLinkedHashMapWithExpectedSize(input.size());
            for (Map.Entry<String, List<Object>> entry : input.entrySet()) {
                elements.put(entry.getKey(), ParamsCodec.decodeJsonValue(entry.getValue(), engine));
            }
            return new StructValue(qualifier, elements);

        } else if (type.equals("array")) {
            if (qualifier == null) {
                throw new IllegalArgumentException("Bad representation of array: missing data type qualifier");
            } else if (qualifier.isEmpty()) {
                throw new IllegalArgumentException("Bad representation of array: empty data type qualifier");
            }
            if (!(value instanceof List)) {
                throw new IllegalArgumentException("Bad representation of array: got " + value.getClass().getSimpleName() + " instead of List");
            }
            List<List<Object>> input = (List<List<Object>>) value;
            // Each element is decoded recursively and keeps its position in the resulting Object
            // array.
            Object[] elements =
                    input.stream()
                            .map(x -> ParamsCodec.decodeJsonValue(x, engine))
                            .toArray();
            return new ArrayValue(qualifier, elements);

        } else {
            throw new UnsupportedOperationException("Unsupported JSON type [" + type + ']');
        }
    }

    /**
     * A null list gives an empty result. Each element must be an encoded value list, and the
     * connector's engine is looked up once for each element.
     */
    public static List<Object> decodeRawParamsList(List<?> rawParams, DatabaseProfile connector) {
        return CollectionUtils.emptyIfNull(rawParams).stream()
                .map(param -> ParamsCodec.decodeJsonValue((List) param, connector.getEngine()))
                .collect(Collectors.toList());
    }
}
