/*
 * Turns a Confluent ProtobufSchema into a nested map that describes an object's fields for a
 * form-style schema. Each field gets a name and a type, plus control and conversion hints that
 * depend on its protobuf type. convert resolves the schema to a descriptor and passes it to
 * convertFields, which sends every field through convertField and drops the ones that come back
 * null. Message fields recurse into convertFields with the depth raised by one, repeated fields
 * are rewrapped as arrays, and enum fields are filled in by ZenrelorSchemaGenerator. Unsupported
 * fields are skipped with a warning unless they are required, in which case the whole conversion
 * throws.
 */
package com.zenrelor.agent.kafka.protobuf;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.zenrelor.agent.kafka.ZenrelorSchemaGenerator;

import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtobufSchemaConverter {
    private static final Logger LOG = LoggerFactory.getLogger(ProtobufSchemaConverter.class);

    /**
     * LinkedHashMap keeps keys in insertion order, so name, type and properties come out in that
     * order. The top-level message starts at depth 1.
     */
    public static Map<String, Object> convert(ProtobufSchema protobufSchema) {
        var result = new LinkedHashMap<String, Object>();
        result.put("name",  protobufSchema.name());
        result.put("type", "object");

        Descriptors.Descriptor desc = protobufSchema.toDescriptor();
        result.put("properties", convertFields(desc, 1));
        return result;
    }

    private static List<Map<String, Object>> convertFields(Descriptors.Descriptor desc, int depth) {
        // Because the top level is depth 1, at most 50 nested message levels are allowed. A
        // message that contains itself recurses until depth 51 and then throws.
        if (depth > 50) { // circular deps will lead to stack overflow
            throw new RuntimeException("Schema exceeds the nesting depth limit of 50 or has circular references");
        }
        return desc.getFields().stream()
                .map(field -> convertField(field, depth))
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Since && binds tighter than ||, this reads as hasProto3Optional, or else a proto2 file with
     * an optional label. A proto3 field without the optional keyword is therefore not marked.
     */
    private static boolean hasOptional(Descriptors.FieldDescriptor field) {
        var proto = field.toProto();
        return proto.hasProto3Optional() ||
               field.getFile().toProto().getSyntax().equalsIgnoreCase("proto2") &&
               proto.getLabel() == DescriptorProtos.FieldDescriptorProto.Label.LABEL_OPTIONAL;
    }

    private static Map<String, Object> convertField(Descriptors.FieldDescriptor field, int depth)
    {
        // getRealContainingOneof ignores the synthetic oneof that proto3 optional creates, so only
        // fields in a declared oneof are rejected here.
        if (field.getRealContainingOneof() != null) {
            logUnsupportedField(field);
            return null;
        }

        var result = new LinkedHashMap<String, Object>();
        result.put("name",  field.getName());
        // Map fields are repeated message entries in protobuf, so they are caught before the
        // switch. They become one text field in formula mode and skip the optional, default and
        // repeated handling below.
        if (field.isMapField()) {
            result.put("type", "string");
            result.put("control_type", "text");
            result.put("always_in_formula_mode", true);
            return result;
        }
        switch (field.getType()) {
            case INT64:
            case UINT64:
            case INT32:
            case UINT32:
            case FIXED64:
            case FIXED32:
            case SFIXED32:
            case SFIXED64:
            case SINT32:
            case SINT64: {
                result.put("type", "integer");
                result.put("control_type", "integer");
                result.put("render_input", "integer_conversion");
                result.put("parse_output", "integer_conversion");
                break;
            }
            case DOUBLE:
            case FLOAT: {
                result.put("type", "number");
                result.put("control_type", "number");
                result.put("render_input", "float_conversion");
                result.put("parse_output", "float_conversion");
                break;
            }
            case BOOL: {
                result.put("type", "boolean");
                result.put("control_type", "select");
                result.put("render_input", "safe_boolean_conversion");
                result.put("parse_output", "safe_boolean_conversion");
                // Each entry pairs a display label with its value.
                result.put("pick_list", List.of(List.of("True", "true"), List.of("False", "false")));
                break;
            }

            case STRING: {
                result.put("type", "string");
                result.put("control_type", "text");
                break;
            }

            case BYTES: {
                result.put("type", "string");
                result.put("control_type", "text");
                result.put("render_input", "encode_bytes");
                result.put("parse_output", "decode_bytes");
                break;
            }

            case ENUM:
                convertEnum(field, result);
                break;

            case MESSAGE: {
                // Any is matched by full name because its payload type is not fixed by the
                // descriptor.
                if ("google.protobuf.Any".equals(field.getMessageType().getFullName())) {
                    logUnsupportedField(field);
                    return null;
                }

                result.put("type", "object");
                result.put("properties", convertFields(field.getMessageType(), depth + 1));
                break;
            }

            // This catches any type not listed above, such as GROUP.
            default: {
                logUnsupportedField(field);
                return null;
            }
        }

        if (hasOptional(field)) {
            result.put("optional", true);
            result.put("sticky", true);
        }

        if (field.hasDefaultValue() &&
            field.getType() != Descriptors.FieldDescriptor.Type.ENUM) { // default value for enum will be set during conversion
            result.put("default", field.getDefaultValue());
        }

        // Wrapping happens last, and convertRepeated copies only name, type, properties and the
        // conversion hints. Optional, sticky, default and other keys set on the item map are lost
        // for repeated fields.
        if (field.isRepeated()) {
            return convertRepeated(field, result);
        } else {
            return result;
        }
    }

    /**
     * Callers return null right after this call, so convertFields filters the field out. A
     * required field cannot be dropped, so it stops the conversion instead.
     */
    private static void logUnsupportedField(Descriptors.FieldDescriptor field) {
        if (field.isRequired()) {
            throw new RuntimeException("Required field is not supported: " + field);
        } else {
            LOG.warn("Ignoring unsupported field: {}", field);
        }
    }

    /**
     * For example, repeated int32 becomes type array with of set to integer and keeps the
     * integer_conversion hints. Object elements carry their nested properties instead of hints.
     */
    private static Map<String, Object> convertRepeated(Descriptors.FieldDescriptor field, Map<String, Object> item) {
        var result = new LinkedHashMap<String, Object>();
        result.put("name", item.get("name"));
        result.put("type", "array");
        result.put("control_type", "list");
        result.put("of", item.get("type"));
        if (item.get("type").equals("object")) {
            result.put("properties", item.get("properties"));
        } else {
            Object renderInput = item.get("render_input");
            if (renderInput != null) result.put("render_input", renderInput);
            Object parseOutput = item.get("parse_output");
            if (parseOutput != null) result.put("parse_output", parseOutput);
        }

        return result;
    }

    /**
     * Value names are passed in declaration order. A default is given as the enum value's name,
     * not its number.
     */
    private static void convertEnum(Descriptors.FieldDescriptor field, Map<String, Object> result) {
        var enumType = field.getEnumType();
        var values = enumType.getValues().stream()
                .map(Descriptors.EnumValueDescriptor::getName)
                .toList();
        ZenrelorSchemaGenerator.enumSchemaProperties(field.getName(), values, result);

        if (field.hasDefaultValue()) {
            String defaultValue = ((Descriptors.EnumValueDescriptor) field.getDefaultValue()).getName();
            ZenrelorSchemaGenerator.setEnumDefaultValue(result, defaultValue);
        }
    }
}
