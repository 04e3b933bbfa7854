/*
 * Starts one GatewayStandIn and one agent in gateway mode, then checks everything through the
 * relay port: the pushed YAML config is applied, a bad later push leaves version 7 in place, a
 * secret held by CloudApi resolves into a files base, and logs and metrics arrive in the CloudApi
 * lists. The config push runs on its own thread after the agent connects, so each test first polls
 * configApplied or the lists instead of asserting at once. The last test starts a second pair
 * whose CloudApi holds no config and expects nothing to arrive.
 */
package com.zenrelor.agent.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelor.agent.AgentProcess;
import com.zenrelor.stub.gateway.CloudApi;
import com.zenrelor.stub.gateway.GatewayStandIn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Cloud-side jobs of an agent in gateway mode against the gateway stand-in: the cloud config push,
 * secrets held by the cloud, log shipping and the metrics push.
 */
class CloudJobsTest {
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static Path dir;
    /**
     * Port where GatewayStandIn takes plain HTTP on to the agent; relay() and CloudApi's own
     * config push both use it.
     */
    private static int relayPort;
    private static GatewayStandIn gateway;
    private static AgentProcess agent;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("cloud");
        Files.createDirectories(dir.resolve("vault"));
        Files.writeString(dir.resolve("vault/sealed.txt"), "sealed");
        // Profile "pushed" lists the temp dir itself, so config.yml shows up in it; "sealed" takes
        // its base from secret files-base of connection c1.
        Files.writeString(dir.resolve("config.yml"), "config_version: 7\nfiles:\n  pushed:\n    base: " + dir + "\n"
                + "  sealed:\n    base: {secret: files-base, provider: zenrelor, connection_id: c1}\n");
        // CloudApi looks secrets up by the key CONNECTION_ID/PROPERTY, so this line makes the
        // "sealed" base the vault directory holding sealed.txt.
        Files.writeString(dir.resolve("secrets.properties"), "c1/files-base=" + dir.resolve("vault") + "\n");
        int gatewayPort = AgentProcess.freePort();
        relayPort = AgentProcess.freePort();
        gateway = new GatewayStandIn(dir.resolve("ca.pem")).start(gatewayPort, relayPort);
        // Must be set before the agent starts: the check-in answers success:true only when a
        // config is set, and the push on connect does nothing while it is null.
        gateway.cloud.config(dir.resolve("config.yml")).secrets(dir.resolve("secrets.properties"));
        // The local files profile is dropped: under cloud config, profiles come from the cloud only.
        agent = AgentProcess.startGateway(AgentProcess.home("files:\n  local:\n    base: /\n"), gatewayPort, dir.resolve("ca.pem"),
                true, "--metrics-interval", "1");
    }

    @AfterAll
    static void stop() {
        agent.close();
        gateway.close();
    }

    /**
     * Sends a GET when json is null and a POST otherwise, and returns the body whatever the status
     * code.
     */
    private static String relay(String path, String json) throws Exception {
        var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + relayPort + path)).timeout(Duration.ofSeconds(30));
        if (json != null) {
            request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Any exception, such as the relay not answering yet, counts as false, so await keeps polling
     * instead of failing.
     */
    private static boolean configApplied() {
        try {
            return relay("/agent/ping", null).contains("\"config_version\":7");
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void pushedCloudConfigServesProfiles() throws Exception {
        assertTrue(AgentProcess.await(Duration.ofSeconds(20), CloudJobsTest::configApplied), agent.log());
        assertTrue(relay("/api/files/pushed/list", "{\"path\":\"/\"}").contains("\"name\":\"config.yml\""));
        // The home config's "local" profile is gone because under cloud config only the pushed
        // profiles exist.
        assertTrue(relay("/api/files/local/list", "{\"path\":\"/\"}").contains("Missing files profile [local]"));
    }

    @Test
    void failedConfigPushKeepsTheAppliedVersion() throws Exception {
        assertTrue(AgentProcess.await(Duration.ofSeconds(20), CloudJobsTest::configApplied), agent.log());
        // CloudApi.encrypt needs the agent's public key, taken from its certificate, so only that
        // agent's private key can open the push.
        var key = CertificateFactory.getInstance("X.509").generateCertificate(Files.newInputStream(agent.home.resolve("conf/cert.pem"))).getPublicKey();
        String body = relay("/api/config", CloudApi.encrypt(key, "config_version: 8\nsecrets: {provider: nope}\n"));
        assertTrue(body.contains("Unknown provider"), body);
        // Version 7 must still be reported after the rejected version 8.
        assertTrue(configApplied(), relay("/agent/ping", null));
    }

    @Test
    void secretHeldByTheCloudIsResolved() throws Exception {
        assertTrue(AgentProcess.await(Duration.ofSeconds(20), CloudJobsTest::configApplied), agent.log());
        String body = relay("/api/files/sealed/list", "{\"path\":\"/\"}");
        assertTrue(body.contains("\"name\":\"sealed.txt\""), body);
    }

    @Test
    void logsAreShipped() throws Exception {
        // CloudApi stores each event as "LEVEL logger: message", so the prefix check pins the
        // level to INFO.
        assertTrue(AgentProcess.await(Duration.ofSeconds(20), () -> gateway.cloud.logs.stream().anyMatch(l -> l.startsWith("INFO ") && l.contains("Gateway ping successful"))),
                String.join("\n", gateway.cloud.logs));
    }

    @Test
    void metricsArePushed() throws Exception {
        // With a one-second metrics interval, two pushes should arrive well within 20 seconds;
        // only the newest body is checked for a JVM gauge.
        assertTrue(AgentProcess.await(Duration.ofSeconds(20), () -> gateway.cloud.metrics.size() >= 2), agent.log());
        assertTrue(gateway.cloud.metrics.getLast().contains("jvm_memory_used_bytes"), gateway.cloud.metrics.getLast());
    }

    @Test
    void logCloudOffShipsNothing() throws Exception {
        Path ca = Files.createTempDirectory("cloud-off").resolve("ca.pem");
        int port = AgentProcess.freePort();
        try (var quiet = new GatewayStandIn(ca).start(port, AgentProcess.freePort());
             var off = AgentProcess.startGateway(AgentProcess.home("logging:\n  cloud: true\n"), port, ca, "--metrics-interval", "1")) {
            // An absence can only be shown by waiting; with a one-second interval, eight seconds
            // gives the agent several chances to push.
            Thread.sleep(8000);
            assertEquals(0, quiet.cloud.logs.size() + quiet.cloud.metrics.size(), off.log());
        }
    }
}
