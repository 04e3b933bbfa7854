/*
 * Answers the registry's REST calls from maps held only in memory, so every schema is lost when
 * the process ends. Any other call, such as GET /subjects, GET /subjects/{subject}/versions/latest
 * or DELETE, gets 404 here, where the registry serves it.
 */
package com.zenrelor.stub.schemaregistry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the schema registry server, which no registry here serves. It keeps in memory the
 * schemas it is given and answers the REST calls the agent's registry client makes, on the
 * loopback address: register (POST /subjects/{subject}/versions), look up under a subject
 * (POST /subjects/{subject}), fetch by id (GET /schemas/ids/{id}) and list
 * (GET /schemas?subjectPrefix=&latestOnly=). Like the registry, it gives one id to the same
 * schema text and type wherever it is registered, and numbers the versions of each subject from 1.
 * Schema texts are stored as given, not parsed. Errors read {"error_code": ..., "message": ...}.
 *
 * Run: java -cp schema-registry-standin.jar:jackson-*.jar com.zenrelor.stub.schemaregistry.SchemaRegistryStandIn PORT
 */
public final class SchemaRegistryStandIn implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String CONTENT_TYPE = "application/vnd.schemaregistry.v1+json";

    private record Version(String subject, int version, int id, String schemaType, String schema, JsonNode references) {
        Map<String, Object> toJson() {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("subject", subject);
            json.put("version", version);
            json.put("id", id);
            json.put("schemaType", schemaType);
            json.put("schema", schema);
            json.put("references", references);
            return json;
        }
    }

    private final Map<String, List<Version>> subjects = new LinkedHashMap<>();
    private final Map<String, Integer> ids = new HashMap<>();
    private final Map<Integer, Version> byId = new HashMap<>();
    private final HttpServer server;

    public SchemaRegistryStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        var standIn = new SchemaRegistryStandIn(Integer.parseInt(args[0]));
        System.out.println("Schema registry stand-in on http://127.0.0.1:" + standIn.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            Object reply;
            synchronized (this) {
                if (method.equals("GET") && path.length == 1 && path[0].equals("schemas")) {
                    reply = list(query(exchange.getRequestURI().getRawQuery()));
                } else if (method.equals("GET") && path.length == 3 && path[0].equals("schemas") && path[1].equals("ids")) {
                    reply = byId(path[2]);
                } else if (method.equals("POST") && path.length == 2 && path[0].equals("subjects")) {
                    reply = lookUp(path[1], JSON.readTree(exchange.getRequestBody()));
                } else if (method.equals("POST") && path.length == 3 && path[0].equals("subjects") && path[2].equals("versions")) {
                    reply = register(path[1], JSON.readTree(exchange.getRequestBody()));
                } else {
                    reply = new Error(404, 404, "HTTP 404 Not Found");
                }
            }
            int status = reply instanceof Error error ? error.status : 200;
            byte[] bytes = JSON.writeValueAsBytes(reply instanceof Error error
                    ? Map.of("error_code", error.code, "message", error.message) : reply);
            exchange.getResponseHeaders().set("Content-Type", CONTENT_TYPE);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private record Error(int status, int code, String message) {
    }

    private List<Map<String, Object>> list(Map<String, String> query) {
        String prefix = query.getOrDefault("subjectPrefix", "");
        boolean latestOnly = Boolean.parseBoolean(query.get("latestOnly"));
        List<Map<String, Object>> schemas = new ArrayList<>();
        subjects.forEach((subject, versions) -> {
            if (subject.startsWith(prefix)) {
                (latestOnly ? versions.subList(versions.size() - 1, versions.size()) : versions)
                        .forEach(v -> schemas.add(v.toJson()));
            }
        });
        return schemas;
    }

    private Object byId(String id) {
        Version v = id.matches("\\d{1,9}") ? byId.get(Integer.parseInt(id)) : null;
        if (v == null) {
            return new Error(404, 40403, "Schema " + id + " not found");
        }
        Map<String, Object> json = v.toJson();
        json.keySet().retainAll(List.of("schema", "schemaType", "references"));
        return json;
    }

    private Object lookUp(String subject, JsonNode body) {
        List<Version> versions = subjects.get(subject);
        if (versions == null) {
            return new Error(404, 40401, "Subject '" + subject + "' not found.");
        }
        Version v = find(versions, body);
        if (v == null) {
            return new Error(404, 40403, "Schema not found");
        }
        Map<String, Object> json = v.toJson();
        json.keySet().retainAll(List.of("subject", "id", "version", "schema"));
        return json;
    }

    private Object register(String subject, JsonNode body) {
        // Only a missing or non-text schema field gives 42201 here; the registry also answers
        // 42201 when it cannot parse the schema.
        if (!body.path("schema").isTextual()) {
            return new Error(422, 42201, "Invalid schema: no schema text given");
        }
        List<Version> versions = subjects.computeIfAbsent(subject, s -> new ArrayList<>());
        Version v = find(versions, body);
        // Any new text becomes the next version with no compatibility check, unlike the registry,
        // which by default answers 409 to a schema that is not backward compatible with the latest
        // version.
        if (v == null) {
            String type = type(body);
            String schema = body.get("schema").asText();
            int id = ids.computeIfAbsent(type + "\n" + schema, k -> ids.size() + 1);
            v = new Version(subject, versions.size() + 1, id, type, schema, references(body));
            versions.add(v);
            byId.putIfAbsent(id, v);
        }
        return Map.of("id", v.id);
    }

    private static Version find(List<Version> versions, JsonNode body) {
        String type = type(body);
        String schema = body.path("schema").asText(null);
        // Matching is on the exact text, so the same schema with other whitespace counts as a
        // different one, unlike the registry, which parses the schema before comparing.
        return versions.stream().filter(v -> v.schemaType.equals(type) && v.schema.equals(schema)).findFirst().orElse(null);
    }

    /** A missing type is Avro, as in the registry. */
    private static String type(JsonNode body) {
        return body.path("schemaType").asText("AVRO");
    }

    private static JsonNode references(JsonNode body) {
        return body.path("references").isArray() ? body.get("references") : JSON.createArrayNode();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
