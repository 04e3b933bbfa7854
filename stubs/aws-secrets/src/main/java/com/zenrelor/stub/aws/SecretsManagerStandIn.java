/*
 * Runs a JDK HttpServer on loopback that answers GetSecretValue from an in-memory map, which main
 * fills from a properties file or callers fill with put.
 */
package com.zenrelor.stub.aws;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the AWS Secrets Manager endpoint, which this machine cannot reach. It answers the
 * SDK's GetSecretValue call (JSON 1.1 protocol: POST with X-Amz-Target) from the secrets it holds,
 * on the loopback address. Request signatures are not checked. The agent's SDK is pointed at it by
 * the SDK's own endpoint setting, AWS_ENDPOINT_URL_SECRETS_MANAGER=http://127.0.0.1:PORT.
 *
 * Run: java -cp aws-secrets-stub.jar:jackson-*.jar com.zenrelor.stub.aws.SecretsManagerStandIn PORT secrets.properties
 * where each line of the properties file is secretId=value.
 */
public final class SecretsManagerStandIn implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final HttpServer server;

    public SecretsManagerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        var standIn = new SecretsManagerStandIn(Integer.parseInt(args[0]));
        var properties = new Properties();
        try (InputStream in = new FileInputStream(args[1])) {
            properties.load(in);
        }
        properties.forEach((id, value) -> standIn.put((String) id, (String) value));
        System.out.println("Secrets Manager stand-in on http://127.0.0.1:" + standIn.port() + " with " + properties.size() + " secret(s)");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void put(String id, String value) {
        secrets.put(id, value);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            // Only GetSecretValue is served here, and every other operation gets 400, whereas AWS
            // supports them.
            if (!"secretsmanager.GetSecretValue".equals(target)) {
                reply(exchange, 400, Map.of("__type", "UnknownOperationException", "message", "Unsupported operation " + target));
                return;
            }
            String id = (String) JSON.readValue(exchange.getRequestBody(), Map.class).get("SecretId");
            String value = secrets.get(id);
            if (value == null) {
                reply(exchange, 400, Map.of("__type", "ResourceNotFoundException",
                        "message", "Secrets Manager can't find the specified secret."));
            } else {
                // The ARN and VersionId follow a fixed pattern here; AWS returns the secret's own
                // ARN and version ID.
                reply(exchange, 200, Map.of("ARN", "arn:aws:secretsmanager:us-east-1:000000000000:secret:" + id,
                        "Name", id, "SecretString", value, "VersionId", "1"));
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, Map<String, String> body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
