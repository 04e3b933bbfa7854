/*
 * Turns an everit JSON Schema tree into nested field-definition maps, each carrying a name, a
 * type, optional and sticky flags when not required, and control and conversion hints. convert
 * picks a handler by schema subtype: the object, array and combined handlers call back into
 * convert one level deeper, a reference is resolved in place, and the enum and primitive handlers
 * end the recursion. Unsupported parts log a warning and return IGNORED (null), which parents
 * either drop or pass upward. Each result is tagged with a ResultSchemaType so array and allOf
 * handlers know which entries to lift from a child.
 */
package com.zenrelor.agent.kafka;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.everit.json.schema.ArraySchema;
import org.everit.json.schema.BooleanSchema;
import org.everit.json.schema.CombinedSchema;
import org.everit.json.schema.ConditionalSchema;
import org.everit.json.schema.ConstSchema;
import org.everit.json.schema.EmptySchema;
import org.everit.json.schema.EnumSchema;
import org.everit.json.schema.FalseSchema;
import org.everit.json.schema.NotSchema;
import org.everit.json.schema.NullSchema;
import org.everit.json.schema.NumberSchema;
import org.everit.json.schema.ObjectSchema;
import org.everit.json.schema.ReferenceSchema;
import org.everit.json.schema.Schema;
import org.everit.json.schema.StringSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts JSON Schema into Zenrelor schema format.
 */
public class JsonSchemaConverter {

  private static final Logger LOG = LoggerFactory.getLogger(JsonSchemaConverter.class);

  /**
   * Converts JSONSchema instance into a Zenrelor field definition
   *
   * @param schema JSON schema to convert
   * @return zenrelor field properties
   */
  public static Map<String, Object> convertToZenrelor(Schema schema) {
    // The root is converted as required, so it never gets optional or sticky flags, and its title
    // becomes the field name.
    return convert(schema.getTitle(), true, schema, 0).props;
  }

  /**
   * depth counts nesting levels below the root and is only raised by the container handlers.
   */
  private static ResultSchema convert(String name, boolean required, Schema schema, int depth) {
    if (depth > 50) {
      // Stop the recursion for overly deep or circular schemas
      throw new RuntimeException("Schema exceeds the nesting depth limit of 50 or has circular references");
    }

    return switch (schema) {
      case ObjectSchema s -> convertObjectSchema(name, required, s, depth);
      case ArraySchema s -> convertArraySchema(name, required, s, depth);
      case CombinedSchema s -> convertCombinedSchema(name, required, s, depth);
      // A reference is followed at the same depth, so it adds no level of its own.
      case ReferenceSchema s -> convert(name, required, s.getReferredSchema(), depth);
      case EnumSchema s -> convertEnumSchema(name, required, s);

      // These six kinds produce no field at all; each is logged and turns into IGNORED.
      case FalseSchema ignored -> logUnsupported(schema, null);
      case EmptySchema ignored -> logUnsupported(schema, null);
      case NullSchema ignored -> logUnsupported(schema, null);
      case NotSchema ignored -> logUnsupported(schema, null);
      case ConditionalSchema ignored -> logUnsupported(schema, null);
      case ConstSchema ignored -> logUnsupported(schema, null);

      // Any remaining subtype goes to the primitive handler, which accepts boolean, number and
      // string and ignores everything else.
      default -> convertPrimitiveSchema(name, required, schema);
    };
  }

  private static ResultSchema convertObjectSchema(String name, boolean required, ObjectSchema objectSchema, int depth) {
    Schema additionalProps = objectSchema.getSchemaOfAdditionalProperties();
    if (additionalProps != null) {
      // An object with additional properties (map<string, T>) is represented as a string
      // containing its JSON-serialized representation
      ResultSchema value = convert("value", true, additionalProps, depth + 1);
      // The value schema is converted only to test whether it is supported; an unsupported value
      // drops the whole map field, while a supported one is discarded and the map becomes a text
      // field.
      if (value == ResultSchema.IGNORED) {
        return value;
      }
      return new ResultSchema(
          ResultSchemaType.PRIMITIVE,
          newField(
              name,
              "string",
              required,
              "control_type", "text",
              "always_in_formula_mode", true // The string is serialized into JSON, so we won't escape it!
      ));
    }
    Map<String, Schema> props = objectSchema.getPropertySchemas();

    // The set answers per-property lookups; the stream lists required names present in props
    // first, then every name sorted, and distinct keeps first occurrences, e.g. required [b, z]
    // with props {c, a, b} gives b, a, c, with z skipped.
    HashSet<String> requiredProps = new HashSet<>(objectSchema.getRequiredProperties());

    // Required properties that are present in the schema come first, followed by all
    // properties in alphabetical order.
    List<Map<String, Object>> resultProps = Stream
        .concat(
            objectSchema.getRequiredProperties().stream().filter(props::containsKey),
            props.keySet().stream().sorted())
        .distinct()
        .map(k -> convert(k, requiredProps.contains(k), props.get(k), depth + 1))
        .filter(p -> p != ResultSchema.IGNORED)
        .map(ResultSchema::props)
        .toList();
    // Children that were ignored are already filtered out, so "properties" can be an empty list.
    return new ResultSchema(ResultSchemaType.OBJECT, newField(name, "object", required, "properties", resultProps));
  }

  private static ResultSchema convertArraySchema(String name, boolean required, ArraySchema arraySchema, int depth) {
    // Only a single schema shared by all items is handled; per-position item schemas are logged
    // and the array is dropped.
    ResultSchema item = arraySchema.getAllItemSchema() == null
        ? logUnsupported(arraySchema, "only a single items schema is supported")
        : convert("item", true, arraySchema.getAllItemSchema(), depth + 1);
    // An unsupported item type drops the whole array field rather than leaving an array of unknown
    // items.
    if (item == ResultSchema.IGNORED) {
      return item;
    }
    // The item's own name and optional flags are not carried over; only its type goes into "of",
    // e.g. an integer item yields "of" = "integer".
    Object itemType = item.props.get("type");
    LinkedHashMap<String, Object> result = newField(name, "array", required, "control_type", "list", "of", itemType);
    // Object items lift their child field list onto the array, so the array field describes its
    // elements' properties directly.
    if (item.type == ResultSchemaType.OBJECT) {
      result.put("properties", item.props.get("properties"));
    } else if (item.type == ResultSchemaType.PRIMITIVE || item.type == ResultSchemaType.ENUM) {
      // Conversion hooks are copied only when the item has them, e.g. integer items bring
      // "integer_conversion" for both keys; nested array items copy nothing beyond "of".
      Object renderInput = item.props.get("render_input");
      if (renderInput != null) {
        result.put("render_input", renderInput);
      }
      Object parseOutput = item.props.get("parse_output");
      if (parseOutput != null) {
        result.put("parse_output", parseOutput);
      }
    }
    return new ResultSchema(ResultSchemaType.ARRAY, result);
  }

  private static ResultSchema convertCombinedSchema(
      String name, boolean required, CombinedSchema combinedSchema, int depth) {
    // Copied into a list so the two subschemas can be read by index.
    ArrayList<Schema> subschemas = new ArrayList<>(combinedSchema.getSubschemas());
    // Matches exactly two subschemas with at least one null, e.g. anyOf [null, string] becomes an
    // optional string field; if both are null the second is converted and is ignored as
    // unsupported.
    if ((combinedSchema.getCriterion() == CombinedSchema.ONE_CRITERION
        || combinedSchema.getCriterion() == CombinedSchema.ANY_CRITERION)
        && subschemas.size() == 2
        && (subschemas.get(0) instanceof NullSchema || subschemas.get(1) instanceof NullSchema)) {
      // `oneOf`/`anyOf` with a null subschema marks a nullable field
      Schema child = subschemas.get(0) instanceof NullSchema ? subschemas.get(1) : subschemas.get(0);

      // Nullable fields are always optional
      return convert(name, false, child, depth + 1);
    }
    // `allOf` is supported when it combines at most one typed subschema with at most one enum
    if (combinedSchema.getCriterion() == CombinedSchema.ALL_CRITERION) {
      // Every subschema is converted under the same name and required flag, so whichever result
      // survives already carries the right field header.
      List<ResultSchema> convertedSchemas = subschemas.stream()
          .map(s -> convert(name, required, s, depth + 1))
          .filter(s -> s != ResultSchema.IGNORED)
          .toList();
      List<ResultSchema> enumSchemas = convertedSchemas.stream()
          .filter(s -> s.type == ResultSchemaType.ENUM)
          .toList();
      List<ResultSchema> typeSchemas = convertedSchemas.stream()
          .filter(s -> s.type != ResultSchemaType.ENUM)
          .toList();
      // When every subschema was ignored, nothing extra is logged here because each one already
      // logged itself.
      if (typeSchemas.isEmpty() && enumSchemas.isEmpty()) {
        return ResultSchema.IGNORED;
      } else if (typeSchemas.size() > 1) {
        // For example allOf [string, integer] cannot be merged into one field type.
        return logUnsupported(combinedSchema, "more than one typed subschemas in `allOf`");
      } else if (!enumSchemas.isEmpty()) {
        if (enumSchemas.size() > 1) {
          return logUnsupported(combinedSchema, "more than one enum element in `allOf`");
        }
        // The enum is kept only when there is no typed subschema or it is a string. The enum
        // result, not the typed one, is returned, carrying the allOf default.
        Object enumType = typeSchemas.isEmpty() ? "string" : typeSchemas.getFirst().props.get("type");
        // For example allOf [{type: string}, {enum: [a, b]}] returns the enum field, while an
        // integer typed part with an enum is rejected; the typed part's own entries, such as its
        // default, are not kept.
        if (!"string".equals(enumType)) {
          return logUnsupported(combinedSchema, "only string enums are supported");
        }
        // Only a String default on the allOf replaces the enum's default; a null one leaves the
        // enum's own default in place.
        setEnumDefaultValue(enumSchemas.getFirst().props, combinedSchema.getDefaultValue());
        return enumSchemas.getFirst();
      } else {
        return typeSchemas.getFirst();
      }
    } else {
      // oneOf and anyOf in any shape other than the nullable pair are not supported.
      return logUnsupported(combinedSchema, null);
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static ResultSchema convertEnumSchema(String name, boolean required, EnumSchema enumSchema) {
    List<?> values = enumSchema.getPossibleValuesAsList();
    // An empty value list has no non-string entries, so it still yields a string enum field.
    boolean hasNonString = values.stream().anyMatch(value -> !(value instanceof String));
    if (hasNonString) {
      return logUnsupported(enumSchema, "only string enum values are supported");
    } else {
      LinkedHashMap<String, Object> result = newField(name, "string", required);
      ZenrelorSchemaGenerator.enumSchemaProperties(name, (Collection) values, result);
      setEnumDefaultValue(result, enumSchema.getDefaultValue());
      return new ResultSchema(ResultSchemaType.ENUM, result);
    }
  }

  /**
   * Numbers become "integer" when the schema requires integers and "number" otherwise.
   */
  private static ResultSchema convertPrimitiveSchema(String name, boolean required, Schema schema) {
    String type = switch (schema) {
      case BooleanSchema ignored -> "boolean";
      case NumberSchema s -> s.requiresInteger() ? "integer" : "number";
      case StringSchema ignored -> "string";
      default -> {
        LOG.warn("Ignoring unknown schema element: {}", schema);
        yield null;
      }
    };
    if (type == null) {
      return ResultSchema.IGNORED;
    }
    LinkedHashMap<String, Object> result = newField(name, type, required);
    // Non-string types get matching conversion hooks for both input and output; booleans are shown
    // as a select whose pick list holds label and value pairs.
    switch (type) {
      case "boolean" -> {
        result.put("control_type", "select");
        result.put("render_input", "safe_boolean_conversion");
        result.put("parse_output", "safe_boolean_conversion");
        result.put("pick_list", List.of(List.of("True", "true"), List.of("False", "false")));
      }
      case "integer" -> {
        result.put("control_type", type);
        result.put("render_input", "integer_conversion");
        result.put("parse_output", "integer_conversion");
      }
      case "number" -> {
        result.put("control_type", type);
        result.put("render_input", "float_conversion");
        result.put("parse_output", "float_conversion");
      }
      case "string" -> result.put("control_type", "text");
      default -> {
        // Not reachable while type comes only from the switch above, which yields these four names
        // or null.
        throw new IllegalStateException("Unexpected type: " + type);
      }
    }
    // The default is copied as given, without converting it to the field type.
    if (schema.getDefaultValue() != null) {
      result.put("default", schema.getDefaultValue());
    }
    return new ResultSchema(ResultSchemaType.PRIMITIVE, result);
  }

  /**
   * otherProps must be alternating key and value pairs of even length; an odd count throws on the
   * missing value, and a repeated key keeps the last value while insertion order is kept.
   */
  private static LinkedHashMap<String, Object> newField(String name, String type, boolean required, Object... otherProps) {
    LinkedHashMap<String, Object> result = new LinkedHashMap<>();
    result.put("name", name);
    result.put("type", type);
    if (!required) {
      // Every optional field is also marked sticky.
      result.put("optional", true);
      result.put("sticky", true);
    }
    for (int i = 0; i < otherProps.length; i += 2) {
      result.put(otherProps[i].toString(), otherProps[i + 1]);
    }
    return result;
  }

  /**
   * null defaults are silently skipped; non-string ones are logged and skipped.
   */
  private static void setEnumDefaultValue(Map<String, Object> schemaProps, Object defaultValue) {
    if (defaultValue instanceof String) {
      ZenrelorSchemaGenerator.setEnumDefaultValue(schemaProps, defaultValue.toString());
    } else if (defaultValue != null) {
      LOG.warn("Ignoring enum default value because it's not string: {}", defaultValue);
    }
  }

  /**
   * Returns IGNORED so a caller can hand the result straight back as its own.
   */
  private static ResultSchema logUnsupported(Schema schema, String reason) {
    LOG.warn(
        "Ignoring unsupported schema element" + (reason != null ? " (" + reason + ")" : "") + ": {}",
        schema);
    return ResultSchema.IGNORED;
  }

  /**
   * Tags let the array and allOf handlers tell object, enum and primitive results apart.
   */
  private enum ResultSchemaType {
    PRIMITIVE,
    ENUM,
    OBJECT,
    ARRAY
  }

  private record ResultSchema(ResultSchemaType type, Map<String, Object> props) {
    /**
     * IGNORED is null, so the != and == tests against it are null checks and callers must make
     * them before reading type or props.
     */
    static final ResultSchema IGNORED = null;
  }
}
