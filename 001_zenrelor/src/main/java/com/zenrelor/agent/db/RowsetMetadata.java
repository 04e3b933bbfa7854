/*
 * Keeps a name for each column of a result set and a type taken from the first non-null value
 * seen, and uses those types to turn string cells back into Java objects. When built from JDBC
 * metadata, names are filled at once and types start unset; declareFieldType then sets them as
 * rows are read. Serializer and Deserializer map the object to and from a JSON object with two
 * parallel arrays, "names" and "type", where types are lower-case enum names.
 */
package com.zenrelor.agent.db;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.Assert;

@JsonSerialize(using = RowsetMetadata.Serializer.class)
@JsonDeserialize(using = RowsetMetadata.Deserializer.class)
public class RowsetMetadata {

    /**
     * Parallel to fieldTypes: index i of both arrays describes the same column, and the private
     * constructor asserts equal lengths.
     */
    private final String[] fieldNames;
    /**
     * Entries stay null until declareFieldType sees a value for that column.
     */
    private final Type[] fieldTypes;

    /**
     * Each constant parses a non-null string into its Java value; parse failures such as
     * NumberFormatException or Base64's IllegalArgumentException propagate to the caller.
     */
    public enum Type {
        NULL {
            @Override
            public Object stringToObject(String value) {
                return null;
            }
        },
        STRING {
            @Override
            public Object stringToObject(String value) {
                return value;
            }
        },
        INTEGER {
            @Override
            public Object stringToObject(String value) {
                // Only whole numbers parse, e.g. "42" gives 42L while "4.2" throws
                // NumberFormatException.
                return Long.parseLong(value);
            }
        },
        NUMBER {
            @Override
            public Object stringToObject(String value) {
                return new BigDecimal(value);
            }
        },
        BOOLEAN {
            @Override
            public Object stringToObject(String value) {
                return Boolean.valueOf(value);
            }
        },
        DATE {
            @Override
            public Object stringToObject(String value) {
                // Returns the parsed TemporalAccessor rather than a LocalDate; ISO_DATE also
                // accepts an optional offset suffix.
                return DateTimeFormatter.ISO_DATE.parse(value);
            }
        },
        TIMESTAMP {
            @Override
            public Object stringToObject(String value) {
                // ISO_INSTANT expects the UTC form ending in "Z".
                return DateTimeFormatter.ISO_INSTANT.parse(value);
            }
        },
        BYTES {
            @Override
            public Object stringToObject(String value) {
                return Base64.getDecoder().decode(value);
            }
        };

        public abstract Object stringToObject(String value);
    }

    /**
     * Used by the deserializer; both arrays are copied, so later changes to the caller's arrays do
     * not reach this object.
     */
    private RowsetMetadata(String[] fieldNames, Type[] fieldTypes) {
        Assert.isTrue(fieldNames.length == fieldTypes.length, "Array lengths should match");
        this.fieldNames = new String[fieldNames.length];
        this.fieldTypes = new Type[fieldTypes.length];
        System.arraycopy(fieldNames, 0, this.fieldNames, 0, this.fieldNames.length);
        System.arraycopy(fieldTypes, 0, this.fieldTypes, 0, this.fieldTypes.length);
    }

    public RowsetMetadata(ResultSetMetaData rsmd) throws SQLException {
        // A result set with zero columns fails here with IllegalArgumentException.
        Assert.isTrue(rsmd.getColumnCount() >= 1, "Column count cannot be " + rsmd.getColumnCount());
        // Types are left null here and are filled later through declareFieldType.
        fieldTypes = new Type[rsmd.getColumnCount()];
        fieldNames = new String[rsmd.getColumnCount()];
        for (int i = 0; i < rsmd.getColumnCount(); i++) {
            // JDBC columns are 1-based, hence i + 1; Spring's lookupColumnName prefers the column
            // label and falls back to the column name.
            fieldNames[i] = JdbcUtils.lookupColumnName(rsmd, i + 1);
        }
    }

    /**
     * Returns true when it set the type. A non-NULL type is final, but NULL is provisional, so a
     * later value can replace it: null gives NULL (true), then 5L gives INTEGER (true), then "x"
     * returns false and INTEGER stays.
     */
    public boolean declareFieldType(int field, Object value) {
        Type t = fieldTypes[field];
        if (t != null && t != Type.NULL) {
            return false;
        }
        if (value == null) {
            t = Type.NULL;
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            t = Type.INTEGER;
        } else if (value instanceof Number) {
            t = Type.NUMBER;
        } else if (value instanceof Timestamp
                || value instanceof Instant
                || value instanceof ZonedDateTime
                || value instanceof LocalDateTime) {
            t = Type.TIMESTAMP;
        } else if (value instanceof Date || value instanceof LocalDate) {
            t = Type.DATE;
        } else if (value instanceof byte[]) {
            t = Type.BYTES;
        } else if (value instanceof Boolean) {
            t = Type.BOOLEAN;
        } else {
            // Anything unmatched, including String, is stored as STRING, whose parser returns the
            // text unchanged.
            t = Type.STRING;
        }
        fieldTypes[field] = t;
        return true;
    }

    /**
     * A null string maps to null whatever the column type; otherwise the type declared for that
     * column does the parsing.
     */
    public Object stringToObject(int field, String value) {
        if (value == null) {
            return null;
        }
        return fieldTypes[field].stringToObject(value);
    }

    public String[] getNames() {
        // Returns a copy, so callers cannot change the stored names.
        return Arrays.copyOf(fieldNames, fieldNames.length);
    }

    /**
     * Writes, e.g., {"names":["id","n"],"type":["integer",null]}, with JSON null for a column
     * whose type was never declared.
     */
    public static class Serializer extends StdSerializer<RowsetMetadata> {

        public Serializer() {
            this(null);
        }

        public Serializer(Class<RowsetMetadata> t) {
            super(t);
        }

        @Override
        public void serialize(
                RowsetMetadata value, JsonGenerator jgen, SerializerProvider provider
        ) throws IOException {
            jgen.writeStartObject();
            jgen.writeArrayFieldStart("names");
            for (String n : value.fieldNames) {
                jgen.writeString(n);
            }
            jgen.writeEndArray();
            jgen.writeArrayFieldStart("type");
            for (Type t : value.fieldTypes) {
                if (t == null) {
                    jgen.writeNull();
                } else {
                    jgen.writeString(t.name().toLowerCase());
                }
            }
            jgen.writeEndArray();
            jgen.writeEndObject();
        }
    }

    public static class Deserializer extends StdDeserializer<RowsetMetadata> {

        public Deserializer() {
            this(null);
        }

        public Deserializer(Class<RowsetMetadata> t) {
            super(t);
        }

        @Override
        public RowsetMetadata deserialize(
                JsonParser p, DeserializationContext ctxt
        ) throws IOException, JsonProcessingException {
            // Both arrays must be present and be JSON arrays; otherwise a MismatchedInputException
            // is thrown below.
            ObjectNode node = p.getCodec().readTree(p);
            JsonNode names = node.get("names");
            JsonNode type = node.get("type");
            if (names.isArray() && type.isArray()) {
                ArrayList<String> namesList = new ArrayList<>();
                ArrayList<Type> typesList = new ArrayList<>();
                names.elements().forEachRemaining(n -> namesList.add(n.asText()));
                // Type names are written in lower case by the serializer
                type.elements().forEachRemaining(n -> typesList.add(Type.valueOf(n.asText().toUpperCase(Locale.ROOT))));
                // Arrays of different lengths fail the assertion in the private constructor.
                return new RowsetMetadata(namesList.toArray(new String[0]), typesList.toArray(new Type[0]));
            }
            throw MismatchedInputException.from(p, String[].class, "Expected ARRAY");
        }
    }
}
