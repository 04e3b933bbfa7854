package com.zenrelor.agent.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenrelor.agent.AgentProcess;
import com.zenrelor.stub.gateway.GatewayStandIn;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Gateway mode: the agent started with --gateway against the gateway stand-in checks the gateway,
 * checks in, connects its websocket and serves requests the stand-in relays to it.
 */
class GatewayModeTest {
    /**
     * Forcing HTTP/1.1 keeps the client from sending HTTP/2 upgrade headers to the plain-HTTP
     * relay port.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static int gatewayPort;
    private static int relayPort;
    private static Path caPem;
    private static GatewayStandIn gateway;
    private static AgentProcess agent;

    @BeforeAll
    static void start() throws Exception {
        gatewayPort = AgentProcess.freePort();
        relayPort = AgentProcess.freePort();
        caPem = Files.createTempDirectory("gateway").resolve("ca.pem");
        gateway = new GatewayStandIn(caPem).start(gatewayPort, relayPort);
        // The pg profile lets relayed /query requests run on the local PostgreSQL.
        agent = AgentProcess.startGateway(AgentProcess.home("logging:\n  cloud: false\ndatabase:\n"
                + "  pg: { adapter: postgresql, host: 127.0.0.1, port: 5432, database: test, username: postgres }\n"), gatewayPort, caPem);
    }

    @AfterAll
    static void stop() {
        agent.close();
        gateway.close();
    }

    private static HttpResponse<String> relay(HttpRequest.Builder request) throws Exception {
        return HTTP.send(request.timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static URI relayUri(String path) {
        return URI.create("http://127.0.0.1:" + relayPort + path);
    }

    private static int readiness() {
        try {
            // Any failure, such as a management port that is not answering yet, returns -1, so
            // await keeps polling instead of throwing.
            return agent.getMgmt("/health/ready").statusCode();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    void connectsAndReconnectsAfterGatewayRestart() throws Exception {
        var ready = agent.getMgmt("/health/ready?detailed=true").body();
        // The detailed readiness report must count exactly one connected agent, with status UP.
        assertTrue(ready.contains("{\"name\":\"agents\",\"data\":{\"agents-count\":1},\"status\":\"UP\"}"), ready);
        assertTrue(agent.log().contains("Gateway ping successful"), agent.log());
        // The check-in went through the gateway /proxy client; its success:false keeps the local profiles.
        assertTrue(agent.log().contains("Failed to check in to Zenrelor: cloud config is off at the gateway stand-in"), agent.log());
        gateway.stop();
        assertTrue(AgentProcess.await(Duration.ofSeconds(20), () -> readiness() == 503), "agents should be DOWN while the gateway is down");
        gateway.start(gatewayPort, relayPort);
        assertTrue(AgentProcess.await(Duration.ofSeconds(20), () -> readiness() == 200), agent.log());
    }

    @Test
    void localJobsThroughTheRelay() throws Exception {
        var ping = relay(HttpRequest.newBuilder(relayUri("/agent/ping")));
        assertEquals(200, ping.statusCode(), ping.body());
        assertTrue(ping.body().contains("\"agent_version\""), ping.body());
        var query = relay(HttpRequest.newBuilder(relayUri("/query")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"profile\":\"pg\",\"query\":\"select 41 + 1 as answer\"}")));
        assertEquals(200, query.statusCode(), query.body());
        // The answer appears in the result as a pair of a type tag and the value, 42.
        assertTrue(query.body().contains("\"answer\":[\"json-type\",42]"), query.body());

        // A chunked body that comes after the head is relayed whole.
        String body = "{\"profile\":\"pg\",\"query\":\"select 41 + 1 as answer\"}";
        try (var user = new Socket(InetAddress.getLoopbackAddress(), relayPort)) {
            // The read timeout bounds the wait for the relayed answer to 20 s.
            user.setSoTimeout(20_000);
            OutputStream out = user.getOutputStream();
            // Connection: close makes the relay end the response by closing the socket, which is
            // what lets readAllBytes return.
            out.write(("POST /query HTTP/1.1\r\nHost: gateway\r\nContent-Type: application/json\r\nTransfer-Encoding: chunked\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The pause makes the body reach the relay separately, after the head has already
            // arrived.
            Thread.sleep(1000);
            // The chunk size is the body length in hex; the body is ASCII, so characters equal
            // bytes. The zero-length chunk ends the body.
            out.write((Integer.toHexString(body.length()) + "\r\n" + body + "\r\n0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String answer = new String(user.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(answer.startsWith("HTTP/1.1 200") && answer.contains("\"answer\":[\"json-type\",42"), answer);
        }
    }

    @Test
    void abortedQueryIsCancelled() throws Exception {
        String body = "{\"profile\":\"pg\",\"query\":\"select 'gateway-abort', pg_sleep(30)\"}";
        // The query text itself contains 'gateway-abort' in its LIKE pattern, so excluding this
        // backend's own pid keeps the check from counting itself.
        String sql = "select count(*) from pg_stat_activity where query like '%gateway-abort%' and state = 'active' and pid <> pg_backend_pid()";
        try (var db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
            BooleanSupplier running = () -> {
                try (var rs = db.createStatement().executeQuery(sql)) {
                    return rs.next() && rs.getInt(1) > 0;
                } catch (Exception e) {
                    // BooleanSupplier cannot throw checked exceptions, so SQL failures are
                    // rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            };
            try (var user = new Socket(InetAddress.getLoopbackAddress(), relayPort)) {
                OutputStream out = user.getOutputStream();
                // The body is ASCII, so body.length() is a valid Content-Length.
                out.write(("POST /query HTTP/1.1\r\nHost: gateway\r\nContent-Type: application/json\r\nContent-Length: "
                        + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
                out.flush();
                assertTrue(AgentProcess.await(Duration.ofSeconds(20), running), "the query should run");
            }
            // The user went away: the stand-in sends HttpAbort and the agent cancels the statement long before 30 s.
            assertTrue(AgentProcess.await(Duration.ofSeconds(20), () -> !running.getAsBoolean()), "the query should be cancelled");
        }
    }

    @Test
    void intranetRelay() throws Exception {
        // Port 0 gives a free loopback port. The handler echoes the request URI, so the test can
        // tell that path and query arrived unchanged.
        var intranet = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        intranet.createContext("/", exchange -> {
            byte[] answer = ("intranet " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        intranet.start();
        try {
            // x-forwarded-host and x-forwarded-proto name the intranet target that the agent
            // forwards the relayed request to.
            var response = relay(HttpRequest.newBuilder(relayUri("/some/page?x=1"))
                    .header("x-forwarded-host", "localhost:" + intranet.getAddress().getPort()).header("x-forwarded-proto", "http"));
            assertEquals(200, response.statusCode(), response.body());
            assertEquals("intranet /some/page?x=1", response.body());
            // A target that refuses the connection fails before any head: the agent answers 520.
            var refused = relay(HttpRequest.newBuilder(relayUri("/"))
                    .header("x-forwarded-host", "localhost:" + AgentProcess.freePort()).header("x-forwarded-proto", "http"));
            assertEquals(520, refused.statusCode(), refused.body());
        } finally {
            intranet.stop(0);
        }
    }

    @Test
    void unreachableGatewayEndsStartup() throws Exception {
        // A fresh home is used, along with a gateway address that has no listener. The process
        // must exit with code 1 and report the connection error.
        var result = AgentProcess.run(AgentProcess.home("logging:\n  cloud: false\n"), null, "--conf", "conf/config.yml",
                "--pem", "conf/cert.pem", "--key", "conf/cert.key", "--cert", caPem.toString(),
                "--gateway", "localhost:" + AgentProcess.freePort(), "--log-cloud-off");
        assertEquals(1, result.exitCode(), result.output());
        assertTrue(result.output().contains("Error connecting to the gateway"), result.output());
    }

    @Test
    void secondAgentWithTheSameCertificateIsLockedOut() throws Exception {
        Path second = AgentProcess.home("logging:\n  cloud: false\n");
        for (String file : new String[]{"conf/cert.pem", "conf/cert.key"}) {
            // Copying the running agent's certificate and key gives the second process the same
            // identity.
            Files.copy(agent.home.resolve(file), second.resolve(file), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        var result = AgentProcess.run(second, null, "--conf", "conf/config.yml", "--pem", "conf/cert.pem", "--key", "conf/cert.key",
                "--cert", caPem.toString(), "--gateway", "localhost:" + gatewayPort, "--log-cloud-off");
        assertEquals(1, result.exitCode(), result.output());
        assertTrue(result.output().contains("another on-premise agent is running using the same key"), result.output());
        // Refusing the second agent must not disconnect the first one.
        assertEquals(200, readiness(), "the first agent stays connected");
    }
}
