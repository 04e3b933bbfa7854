package com.zenrelor.agent.subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelor.agent.AgentProcess;
import com.zenrelor.agent.kafka.KafkaJobsTest;
import com.zenrelor.agent.sap.SapJobsTest;
import com.zenrelor.stub.gateway.GatewayStandIn;
import com.zenrelor.stub.gateway.Subscriptions;

import jakarta.jms.Connection;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kafka.server.KafkaRaftServer;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Subscriptions to webhooks in gateway mode: the agent reads its JMS, Kafka and SAP subscriptions
 * from the gateway stand-in, posts each message to the stand-in as a webhook, and drops a
 * subscription that leaves the stand-in's list at its next refresh (15 s).
 */
class SubscriptionJobsTest {
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static final Map<String, String> SUBSCRIPTIONS = Map.of(
            "jms", "jms {\"url\":\"/webhooks/jms\",\"profile\":\"amq\",\"destination\":\"orders\",\"destination_type\":\"queue\"}",
            "poll", "kafka {\"url\":\"/webhooks/poll\",\"flow_id\":1,\"profile\":\"k\",\"topic\":\"polled\",\"group\":\"g1\",\"auto_offset\":\"earliest\"}",
            "wake", "kafka {\"url\":\"/webhooks/wake\",\"trigger_type\":\"regular\",\"flow_id\":2,\"profile\":\"k\",\"topic\":\"woken\",\"auto_offset\":\"earliest\"}",
            "invalid", "kafka {\"url\":\"/webhooks/invalid\",\"flow_id\":3,\"profile\":\"k\"}",
            "sap", "sap {\"url\":\"/webhooks/idocs\",\"profile\":\"s4\",\"msg_type\":\"MATMAS\",\"idoc_type\":\"MATMAS05\"}");
    private static final List<String> listed = new ArrayList<>(SUBSCRIPTIONS.keySet());
    private static Path file;
    private static BrokerService jms;
    private static KafkaRaftServer kafka;
    private static KafkaProducer<String, String> producer;
    private static GatewayStandIn gateway;
    private static Subscriptions subscriptions;
    private static int relayPort;
    private static AgentProcess agent;

    @BeforeAll
    static void start() throws Exception {
        jms = new BrokerService();
        jms.setPersistent(false);
        jms.setUseJmx(false);
        String jmsUrl = "tcp://127.0.0.1:" + AgentProcess.freePort();
        jms.addConnector(jmsUrl);
        jms.start();
        String servers = startKafka();
        producer = new KafkaProducer<>(Map.of("bootstrap.servers", servers), new StringSerializer(), new StringSerializer());
        int gatewayPort = AgentProcess.freePort();
        relayPort = AgentProcess.freePort();
        Path dir = Files.createTempDirectory("gateway");
        gateway = new GatewayStandIn(dir.resolve("ca.pem")).start(gatewayPort, relayPort);
        file = dir.resolve("subscriptions.txt");
        write();
        subscriptions = new Subscriptions(gateway, file);
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", servers))) {
            admin.createTopics(List.of(new NewTopic("polled", 1, (short) 1), new NewTopic("woken", 1, (short) 1))).all().get();
        }
        Path home = AgentProcess.home("""
                logging: {cloud: false}
                jms:
                  amq: {provider: activemq, url: "%s"}
                kafka:
                  k: {servers: "%s", timeout: 30}
                sap:
                  s4:
                    network_connection: {gateway_host: localhost, system_number: 0, program_id: ZENRELOR}
                    user_logon: {client: "001", language: EN, user: DEMO, password: demo}
                """.formatted(jmsUrl, servers));
        SapJobsTest.installSap(home);
        agent = AgentProcess.startGateway(home, gatewayPort, dir.resolve("ca.pem"));
    }

    private static String startKafka() throws Exception {
        int port = AgentProcess.freePort();
        kafka = KafkaJobsTest.startBroker(port);
        return "127.0.0.1:" + port;
    }

    @AfterAll
    static void stop() throws Exception {
        agent.close();
        gateway.close();
        producer.close();
        kafka.shutdown();
        jms.stop();
    }

    private static synchronized void write() throws Exception {
        Files.write(file, listed.stream().map(SUBSCRIPTIONS::get).toList());
    }

    /** Takes the subscription off the stand-in's list and waits until the agent's refresh drops its container. */
    private static void remove(String name, String url) throws Exception {
        listed.remove(name);
        write();
        assertTrue(AgentProcess.await(Duration.ofSeconds(40), () -> log().contains("Destroying container " + url)), tail());
    }

    private static String log() {
        try {
            return agent.log();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String tail() {
        String log = log();
        return log.substring(Math.max(0, log.length() - 4000));
    }

    private static List<String> webhooks(String path) {
        return subscriptions.webhooks().stream().filter(w -> w.startsWith(path + " ")).toList();
    }

    private static HttpResponse<String> relay(String path, String json) {
        try {
            return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + relayPort + path))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json))
                    .timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void jmsMessagesBecomeWebhooks() throws Exception {
        try (Connection connection = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + jms.getTransportConnectors().getFirst()
                .getConnectUri().getPort()).createConnection()) {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            var queue = session.createQueue("orders");
            session.createProducer(queue).send(session.createTextMessage("order 1"));
            assertTrue(AgentProcess.await(Duration.ofSeconds(40), () -> !webhooks("/proxy/webhooks/jms").isEmpty()), tail());
            String webhook = webhooks("/proxy/webhooks/jms").getFirst();
            assertTrue(webhook.startsWith("/proxy/webhooks/jms webhooks {") && webhook.contains("\"payload\":\"order 1\""), webhook);
            assertTrue(webhook.contains("\"type\":\"text\""), webhook);
            remove("jms", "/webhooks/jms");
            session.createProducer(queue).send(session.createTextMessage("order 2"));
            // No listener takes it any more: it waits on the queue.
            var left = (TextMessage) session.createConsumer(queue).receive(10_000);
            assertNotNull(left);
            assertEquals("order 2", left.getText());
            assertEquals(1, webhooks("/proxy/webhooks/jms").size());
        }
    }

    @Test
    void kafkaRecordsArePolledToTheWebhook() throws Exception {
        producer.send(new ProducerRecord<>("polled", "k1", "first")).get();
        // An entry without a topic is left out of the list; the others still run.
        assertTrue(log().contains("Could not validate KafkaSubscription KafkaSubscription[url=/webhooks/invalid"), tail());
        assertTrue(!log().contains("New container for KafkaSubscription[url=/webhooks/invalid"), tail());
        assertTrue(AgentProcess.await(Duration.ofSeconds(40), () -> webhooks("/proxy/webhooks/poll").stream().anyMatch(w -> w.contains("first"))), tail());
        remove("poll", "/webhooks/poll");
        producer.send(new ProducerRecord<>("polled", "k2", "second")).get();
        Thread.sleep(4000);
        assertTrue(webhooks("/proxy/webhooks/poll").stream().noneMatch(w -> w.contains("second")), tail());
    }

    @Test
    void kafkaRegularTriggerWakesTheFlowWhichFetches() throws Exception {
        // The first wake-up comes as the consumer starts; a new record brings another.
        assertTrue(AgentProcess.await(Duration.ofSeconds(40), () -> !webhooks("/proxy/webhooks/wake").isEmpty()), tail());
        assertEquals("/proxy/webhooks/wake webhooks ", webhooks("/proxy/webhooks/wake").getFirst());
        producer.send(new ProducerRecord<>("woken", "k", "wake up")).get();
        assertTrue(AgentProcess.await(Duration.ofSeconds(40), () -> webhooks("/proxy/webhooks/wake").size() > 1), tail());
        var fetched = relay("/api/kafka/k/messages", "{\"flow_id\":2}");
        assertEquals(200, fetched.statusCode(), fetched.body());
        assertTrue(fetched.body().contains("wake up"), fetched.body());
        remove("wake", "/webhooks/wake");
        // Its consumer is gone with it.
        assertTrue(AgentProcess.await(Duration.ofSeconds(40), () -> relay("/api/kafka/k/messages", "{\"flow_id\":2}").body().contains("\"records\":[]")), tail());
    }

    @Test
    void sapIdocsBecomeWebhooks() throws Exception {
        // The SAP system sends as soon as the agent's subscription has registered its program.
        String send = "/api/sap/s4/rfc_exec?type=rfm&name=Z_MATMAS_SEND", material = "{\"MATERIALS\":[{\"MATNR\":\"M-01\"}]}";
        assertTrue(AgentProcess.await(Duration.ofSeconds(40), () -> relay(send, material).statusCode() == 200), () -> relay(send, material).body());
        assertTrue(AgentProcess.await(Duration.ofSeconds(40), () -> !webhooks("/proxy/webhooks/idocs").isEmpty()), tail());
        String webhook = webhooks("/proxy/webhooks/idocs").getFirst();
        assertTrue(webhook.contains("\"MATNR\":\"M-01\",\"MTART\":\"FERT\",\"MEINS\":\"PC\"")
                && webhook.contains("\"MAKTX\":\"Pump\"") && webhook.contains("\"MAKTX\":\"Pumpe\""), webhook);
        // The agent confirms the IDoc to the system with status 39.
        assertTrue(AgentProcess.await(Duration.ofSeconds(40), () -> relay("/api/sap/s4/rfc_exec?type=rfm&name=RFC_READ_TABLE",
                "{\"QUERY_TABLE\":\"EDIDS\",\"OPTIONS\":[{\"TEXT\":\"STATUS EQ '39'\"}]}").body().contains("\"DATA\":[{")), tail());
        remove("sap", "/webhooks/idocs");
        var refused = relay(send, material);
        assertEquals(500, refused.statusCode(), refused.body());
    }
}
