/*
 * Stand-in for the Confluent class ProtobufSchema, which no registry here serves, holding only what
 * the agent calls.
 */
package io.confluent.kafka.schemaregistry.protobuf;

import com.google.protobuf.AnyProto;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.EnumDescriptorProto;
import com.google.protobuf.DescriptorProtos.EnumValueDescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Label;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Type;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.MessageOptions;
import com.google.protobuf.DescriptorProtos.OneofDescriptorProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DurationProto;
import com.google.protobuf.EmptyProto;
import com.google.protobuf.FieldMaskProto;
import com.google.protobuf.StructProto;
import com.google.protobuf.TimestampProto;
import com.google.protobuf.WrappersProto;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A .proto text, read into protobuf-java descriptors. The schema's message is the first message
 * of the file. Imports may name the well-known types that protobuf-java ships; other imports are
 * not resolved. Groups and editions are not read.
 */
public class ProtobufSchema implements ParsedSchema {
    public static final String PROTOBUF = "PROTOBUF";

    private static final Map<String, Descriptors.FileDescriptor> WELL_KNOWN = Map.of(
        "google/protobuf/any.proto", AnyProto.getDescriptor(),
        "google/protobuf/duration.proto", DurationProto.getDescriptor(),
        "google/protobuf/empty.proto", EmptyProto.getDescriptor(),
        "google/protobuf/field_mask.proto", FieldMaskProto.getDescriptor(),
        "google/protobuf/struct.proto", StructProto.getDescriptor(),
        "google/protobuf/timestamp.proto", TimestampProto.getDescriptor(),
        "google/protobuf/wrappers.proto", WrappersProto.getDescriptor(),
        "google/protobuf/descriptor.proto", DescriptorProtos.getDescriptor());

    private final String schemaString;
    private final List<SchemaReference> references;
    private final Descriptors.FileDescriptor file;

    /**
     * Throws IllegalArgumentException when the text does not parse or its types do not resolve.
     */
    public ProtobufSchema(String schemaString, List<SchemaReference> references) {
        this.schemaString = schemaString;
        this.references = references == null ? List.of() : List.copyOf(references);
        FileDescriptorProto proto = new ProtoParser(schemaString).parseFile();
        List<Descriptors.FileDescriptor> dependencies = new ArrayList<>();
        for (String dependency : proto.getDependencyList()) {
            Descriptors.FileDescriptor known = WELL_KNOWN.get(dependency);
            // Any import other than the listed well-known files throws here, even when the
            // references name it; Confluent's ProtobufSchema resolves such imports from the texts
            // of the referenced schemas.
            if (known == null) {
                throw new IllegalArgumentException("Cannot resolve import \"" + dependency + "\"");
            }
            dependencies.add(known);
        }
        try {
            this.file = Descriptors.FileDescriptor.buildFrom(proto, dependencies.toArray(new Descriptors.FileDescriptor[0]));
        } catch (Descriptors.DescriptorValidationException e) {
            throw new IllegalArgumentException("Invalid Protobuf schema: " + e.getMessage(), e);
        }
        if (file.getMessageTypes().isEmpty()) {
            throw new IllegalArgumentException("Protobuf schema declares no message");
        }
    }

    /** The first message of the file. */
    public Descriptors.Descriptor toDescriptor() {
        return file.getMessageTypes().get(0);
    }

    /** The full name of the schema's message, package included. */
    public String name() {
        return toDescriptor().getFullName();
    }

    @Override
    public String schemaType() {
        return PROTOBUF;
    }

    /** The text as registered. */
    @Override
    public String canonicalString() {
        // Returns the text exactly as given, so two texts that differ only in spacing or comments
        // give different keys in the client's id cache; Confluent's ProtobufSchema renders a
        // formatted text from the parsed file instead.
        return schemaString;
    }

    @Override
    public List<SchemaReference> references() {
        return references;
    }

    /**
     * Reads .proto text into a FileDescriptorProto. Field types that are not scalar keep their
     * name as written; protobuf-java resolves it, and whether it is a message or an enum, when the
     * file is built.
     */
    private static final class ProtoParser {
        private static final Map<String, Type> SCALARS = Map.ofEntries(
            Map.entry("double", Type.TYPE_DOUBLE), Map.entry("float", Type.TYPE_FLOAT),
            Map.entry("int64", Type.TYPE_INT64), Map.entry("uint64", Type.TYPE_UINT64),
            Map.entry("int32", Type.TYPE_INT32), Map.entry("fixed64", Type.TYPE_FIXED64),
            Map.entry("fixed32", Type.TYPE_FIXED32), Map.entry("bool", Type.TYPE_BOOL),
            Map.entry("string", Type.TYPE_STRING), Map.entry("bytes", Type.TYPE_BYTES),
            Map.entry("uint32", Type.TYPE_UINT32), Map.entry("sfixed32", Type.TYPE_SFIXED32),
            Map.entry("sfixed64", Type.TYPE_SFIXED64), Map.entry("sint32", Type.TYPE_SINT32),
            Map.entry("sint64", Type.TYPE_SINT64));

        private final List<String> tokens = new ArrayList<>();
        private int pos;
        private boolean proto3;

        ProtoParser(String text) {
            int i = 0;
            int n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (text.startsWith("//", i)) {
                    int end = text.indexOf('\n', i);
                    i = end < 0 ? n : end;
                } else if (text.startsWith("/*", i)) {
                    int end = text.indexOf("*/", i + 2);
                    if (end < 0) {
                        throw new IllegalArgumentException("Unterminated comment");
                    }
                    i = end + 2;
                } else if (c == '"' || c == '\'') {
                    int j = i + 1;
                    while (j < n && text.charAt(j) != c) {
                        j += text.charAt(j) == '\\' ? 2 : 1;
                    }
                    if (j >= n) {
                        throw new IllegalArgumentException("Unterminated string");
                    }
                    tokens.add(text.substring(i, j + 1));
                    i = j + 1;
                } else if (isWordChar(c)) {
                    int j = i;
                    while (j < n && isWordChar(text.charAt(j))) {
                        j++;
                    }
                    tokens.add(text.substring(i, j));
                    i = j;
                } else {
                    tokens.add(String.valueOf(c));
                    i++;
                }
            }
        }

        private static boolean isWordChar(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-' || c == '+';
        }

        FileDescriptorProto parseFile() {
            FileDescriptorProto.Builder file = FileDescriptorProto.newBuilder().setName("schema.proto");
            while (pos < tokens.size()) {
                String t = next();
                switch (t) {
                    case "syntax" -> {
                        expect("=");
                        proto3 = "proto3".equals(unquote(next()));
                        expect(";");
                        if (proto3) {
                            file.setSyntax("proto3");
                        }
                    }
                    case "package" -> {
                        file.setPackage(next());
                        expect(";");
                    }
                    case "import" -> {
                        String path = next();
                        // The public or weak marker is dropped, so the import is recorded as a
                        // plain dependency; protoc and Confluent's parser record it in
                        // public_dependency or weak_dependency.
                        if (path.equals("public") || path.equals("weak")) {
                            path = next();
                        }
                        file.addDependency(unquote(path));
                        expect(";");
                    }
                    // File options such as java_package are skipped and not kept in the
                    // descriptor, whereas protoc and Confluent's parser keep them.
                    case "option" -> skipStatement();
                    case "message" -> file.addMessageType(parseMessage(next()));
                    case "enum" -> file.addEnumType(parseEnum(next()));
                    // Services and extensions are skipped entirely, so the built file declares
                    // neither; protoc and Confluent's parser keep both.
                    case "service", "extend" -> skipBlock();
                    case ";" -> { }
                    default -> throw new IllegalArgumentException("Unexpected '" + t + "' in Protobuf schema");
                }
            }
            return file.build();
        }

        private DescriptorProto parseMessage(String name) {
            DescriptorProto.Builder msg = DescriptorProto.newBuilder().setName(name);
            List<Integer> proto3Optionals = new ArrayList<>();
            expect("{");
            while (!peek().equals("}")) {
                String t = next();
                switch (t) {
                    case "message" -> msg.addNestedType(parseMessage(next()));
                    case "enum" -> msg.addEnumType(parseEnum(next()));
                    // Message options, reserved names and ranges, and extension ranges are dropped
                    // here, while protoc keeps them in the descriptor.
                    case "option", "reserved", "extensions" -> skipStatement();
                    case "extend" -> skipBlock();
                    case ";" -> { }
                    case "oneof" -> {
                        int index = msg.getOneofDeclCount();
                        msg.addOneofDecl(OneofDescriptorProto.newBuilder().setName(next()));
                        expect("{");
                        while (!peek().equals("}")) {
                            String u = next();
                            if (u.equals("option")) {
                                skipStatement();
                            } else if (!u.equals(";")) {
                                msg.addField(parseField(msg, Label.LABEL_OPTIONAL, u).setOneofIndex(index));
                            }
                        }
                        expect("}");
                    }
                    default -> {
                        Label label = switch (t) {
                            case "repeated" -> Label.LABEL_REPEATED;
                            case "required" -> Label.LABEL_REQUIRED;
                            case "optional" -> Label.LABEL_OPTIONAL;
                            default -> null;
                        };
                        FieldDescriptorProto.Builder field =
                            parseField(msg, label == null ? Label.LABEL_OPTIONAL : label, label == null ? t : next());
                        if (proto3 && t.equals("optional")) {
                            proto3Optionals.add(msg.getFieldCount());
                            field.setProto3Optional(true);
                        }
                        msg.addField(field);
                    }
                }
            }
            expect("}");
            // proto3 optional fields each get a synthetic oneof, declared after the real ones
            for (int i : proto3Optionals) {
                FieldDescriptorProto.Builder field = msg.getFieldBuilder(i);
                field.setOneofIndex(msg.getOneofDeclCount());
                msg.addOneofDecl(OneofDescriptorProto.newBuilder().setName("_" + field.getName()));
            }
            return msg.build();
        }

        /**
         * A map field becomes a repeated field of a nested entry message with key 1 and value 2.
         */
        private FieldDescriptorProto.Builder parseField(DescriptorProto.Builder msg, Label label, String type) {
            FieldDescriptorProto.Builder field = FieldDescriptorProto.newBuilder().setLabel(label);
            if (type.equals("map") && peek().equals("<")) {
                expect("<");
                String keyType = next();
                expect(",");
                String valueType = next();
                expect(">");
                String name = next();
                String entryName = camelCase(name) + "Entry";
                msg.addNestedType(DescriptorProto.newBuilder().setName(entryName)
                    .setOptions(MessageOptions.newBuilder().setMapEntry(true))
                    .addField(typed(FieldDescriptorProto.newBuilder().setName("key").setNumber(1)
                        .setLabel(Label.LABEL_OPTIONAL), keyType))
                    .addField(typed(FieldDescriptorProto.newBuilder().setName("value").setNumber(2)
                        .setLabel(Label.LABEL_OPTIONAL), valueType)));
                field.setName(name).setLabel(Label.LABEL_REPEATED).setTypeName(entryName);
            } else {
                typed(field, type).setName(next());
            }
            expect("=");
            field.setNumber(Long.decode(next()).intValue());
            if (peek().equals("[")) {
                next();
                while (!peek().equals("]")) {
                    // Of the field options only default and json_name are kept; packed, deprecated
                    // and all others are read past and dropped, whereas Confluent's parser keeps
                    // them in the descriptor.
                    String option = next();
                    if ((option.equals("default") || option.equals("json_name")) && peek().equals("=")) {
                        next();
                        String value = unquote(next());
                        if (option.equals("default")) {
                            field.setDefaultValue(value);
                        } else {
                            field.setJsonName(value);
                        }
                    }
                }
                next();
            }
            expect(";");
            return field;
        }

        private static FieldDescriptorProto.Builder typed(FieldDescriptorProto.Builder field, String type) {
            Type scalar = SCALARS.get(type);
            return scalar != null ? field.setType(scalar) : field.setTypeName(type);
        }

        private EnumDescriptorProto parseEnum(String name) {
            EnumDescriptorProto.Builder e = EnumDescriptorProto.newBuilder().setName(name);
            expect("{");
            while (!peek().equals("}")) {
                String t = next();
                switch (t) {
                    case "option", "reserved" -> skipStatement();
                    case ";" -> { }
                    default -> {
                        expect("=");
                        int number = Long.decode(next()).intValue();
                        if (peek().equals("[")) {
                            // Enum value options such as deprecated are skipped rather than kept
                            // in the descriptor as protoc does.
                            skipStatement();
                        } else {
                            expect(";");
                        }
                        e.addValue(EnumValueDescriptorProto.newBuilder().setName(t).setNumber(number));
                    }
                }
            }
            expect("}");
            return e.build();
        }

        /** Skips to the ';' that ends a statement, over any braces in its value. */
        private void skipStatement() {
            int depth = 0;
            String t;
            while (!(t = next()).equals(";") || depth > 0) {
                depth += t.equals("{") ? 1 : t.equals("}") ? -1 : 0;
            }
        }

        /** Skips a declaration up to the '}' that closes its body. */
        private void skipBlock() {
            while (!next().equals("{")) {
                // the declaration's name
            }
            int depth = 1;
            while (depth > 0) {
                String t = next();
                depth += t.equals("{") ? 1 : t.equals("}") ? -1 : 0;
            }
        }

        private static String camelCase(String name) {
            StringBuilder out = new StringBuilder();
            boolean upper = true;
            for (char c : name.toCharArray()) {
                if (c == '_') {
                    upper = true;
                } else {
                    out.append(upper ? Character.toUpperCase(c) : c);
                    upper = false;
                }
            }
            return out.toString();
        }

        private static String unquote(String token) {
            if (token.length() < 2 || (token.charAt(0) != '"' && token.charAt(0) != '\'')) {
                return token;
            }
            StringBuilder out = new StringBuilder();
            for (int i = 1; i < token.length() - 1; i++) {
                char c = token.charAt(i);
                if (c == '\\' && i + 1 < token.length() - 1) {
                    c = token.charAt(++i);
                    // Only \n and \t are translated; any other escaped character stands for
                    // itself, so \r reads as r and octal or hex escapes are not decoded, unlike
                    // protoc and Confluent's parser.
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
                }
                out.append(c);
            }
            return out.toString();
        }

        private String peek() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("Unexpected end of Protobuf schema");
            }
            return tokens.get(pos);
        }

        private String next() {
            String t = peek();
            pos++;
            return t;
        }

        private void expect(String expected) {
            String t = next();
            if (!t.equals(expected)) {
                throw new IllegalArgumentException("Expected '" + expected + "' but found '" + t + "' in Protobuf schema");
            }
        }
    }
}
