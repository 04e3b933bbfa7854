/*
 * Stand-in for the Confluent class RestService, which no registry here serves, holding only what
 * the agent calls. It talks to a schema registry over its REST API.
 */
package io.confluent.kafka.schemaregistry.client.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * HTTP calls to the registry's REST API. The base URLs are tried in order; the next one is tried
 * only when a URL cannot be reached.
 */
public class RestService {
    private static final String CONTENT_TYPE = "application/vnd.schemaregistry.v1+json";
    private static final ObjectMapper JSON = new ObjectMapper();

    private final List<String> baseUrls;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private Map<String, String> httpHeaders = Map.of();

    public RestService(List<String> baseUrls) {
        if (baseUrls == null || baseUrls.isEmpty()) {
            throw new IllegalArgumentException("No schema registry URL given");
        }
        this.baseUrls = baseUrls.stream().map(u -> u.endsWith("/") ? u.substring(0, u.length() - 1) : u).toList();
    }

    public void setHttpHeaders(Map<String, String> httpHeaders) {
        this.httpHeaders = Map.copyOf(httpHeaders);
    }

    /** GET /schemas: the schemas whose subject starts with the prefix. */
    public List<Schema> getSchemas(String subjectPrefix, boolean lookupDeletedSchema, boolean latestOnly)
        throws IOException, RestClientException {
        String path = "/schemas?subjectPrefix=" + encode(subjectPrefix == null ? "" : subjectPrefix)
            + "&deleted=" + lookupDeletedSchema + "&latestOnly=" + latestOnly;
        return JSON.readValue(send("GET", path, null), new TypeReference<List<Schema>>() {});
    }

    /** GET /schemas/ids/{id}: the text, type and references of a schema; subject and version stay null. */
    public Schema getId(int id) throws IOException, RestClientException {
        // Confluent's RestService answers this call with a SchemaString, not a Schema; here the
        // JSON is read straight into the Schema entity.
        return JSON.readValue(send("GET", "/schemas/ids/" + id, null), Schema.class);
    }

    /** POST /subjects/{subject}/versions: registers the schema (or finds it) and returns its id. */
    public int registerSchema(Schema schema, String subject) throws IOException, RestClientException {
        return JSON.readTree(send("POST", "/subjects/" + encode(subject) + "/versions", schema)).path("id").asInt();
    }

    /** POST /subjects/{subject}: the registered version of a schema under the subject. */
    public Schema lookUpSubjectVersion(Schema schema, String subject) throws IOException, RestClientException {
        return JSON.readValue(send("POST", "/subjects/" + encode(subject), schema), Schema.class);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private String send(String method, String path, Object body) throws IOException, RestClientException {
        IOException unreachable = null;
        // Each call starts again at the first URL; Confluent's RestService remembers a URL that
        // failed and starts later calls at the next one.
        for (String baseUrl : baseUrls) {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", CONTENT_TYPE)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofByteArray(JSON.writeValueAsBytes(body)));
            if (body != null) {
                request.header("Content-Type", CONTENT_TYPE);
            }
            httpHeaders.forEach(request::header);
            HttpResponse<String> response;
            try {
                response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while calling " + baseUrl, e);
            } catch (IOException e) {
                unreachable = e;
                continue;
            }
            if (response.statusCode() / 100 == 2) {
                return response.body();
            }
            throw error(response);
        }
        throw unreachable;
    }

    /**
     * An error body reads {"error_code": ..., "message": ...}; without one the HTTP status is the
     * error code.
     */
    private static RestClientException error(HttpResponse<String> response) {
        int status = response.statusCode();
        try {
            JsonNode node = JSON.readTree(response.body());
            if (node != null && node.has("error_code")) {
                return new RestClientException(node.path("message").asText(), status, node.get("error_code").asInt());
            }
        } catch (IOException e) {
            // not a JSON error body
        }
        return new RestClientException("HTTP " + status + ": " + response.body(), status, status);
    }
}
