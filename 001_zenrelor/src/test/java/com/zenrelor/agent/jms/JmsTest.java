/*
 * Starts an in-memory ActiveMQ broker on a free port and connects to a RabbitMQ on the local
 * machine, then starts an agent with two jms profiles. amq is given by provider name and URL. rmq
 * is given by a connection factory class and a destination resolver class. Tests post JSON to /jms
 * to connect and send, then read the results with direct ActiveMQ or AMQP clients. Messages are
 * also produced directly and then read back through the receive route. The broker, the AMQP
 * connection and the agent are static and shared, and stop() closes them in reverse order of
 * start.
 */
package com.zenrelor.agent.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.zenrelor.agent.AgentProcess;

import jakarta.jms.Connection;
import jakarta.jms.MapMessage;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The JMS jobs: POST /jms (connect, send) and GET /api/jms/{profile}/receive, against an ActiveMQ broker
 * started here and the RabbitMQ of the machine (127.0.0.1:5672, guest/guest).
 */
class JmsTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Runs in this JVM; brokerUrl is kept so the agent profile and the tests' own ActiveMQ
     * connections reach the same connector.
     */
    private static BrokerService broker;
    private static String brokerUrl;
    /**
     * Used only to declare, purge and read AMQP queues directly, outside the agent.
     */
    private static com.rabbitmq.client.Connection rabbit;
    private static AgentProcess agent;

    @BeforeAll
    static void start() throws Exception {
        broker = new BrokerService();
        // Not persistent and without JMX, so messages live only in memory and no MBeans are
        // registered.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        brokerUrl = "tcp://127.0.0.1:" + AgentProcess.freePort();
        broker.addConnector(brokerUrl);
        broker.start();
        var rabbitFactory = new com.rabbitmq.client.ConnectionFactory();
        rabbitFactory.setHost("127.0.0.1");
        rabbit = rabbitFactory.newConnection();
        agent = AgentProcess.start("logging:\n  cloud: false\njms:\n"
                + "  amq:\n    provider: activemq\n    url: " + brokerUrl + "\n"
                + "  rmq:\n    className: com.rabbitmq.jms.admin.RMQConnectionFactory\n    host: 127.0.0.1\n    port: 5672\n"
                + "    username: guest\n    password: guest\n"
                + "    destinationResolverClass: com.zenrelor.agent.jms.RMQDestinationResolver\n");
    }

    @AfterAll
    static void stop() throws Exception {
        agent.close();
        rabbit.close();
        broker.stop();
    }

    /**
     * Every /jms call must answer 200; returns the parsed body so callers can read fields such as
     * provider.
     */
    private static JsonNode jms(String body) throws Exception {
        var response = agent.post("/jms", body);
        assertEquals(200, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    /**
     * Asserts success and returns the "message" node, which is JSON null when nothing arrived
     * within the timeout, as the isNull checks below rely on.
     */
    private static JsonNode receive(String profile, String query) throws Exception {
        var response = agent.get("/api/jms/" + profile + "/receive?" + query);
        assertEquals(200, response.statusCode(), response.body());
        var body = JSON.readTree(response.body());
        assertTrue(body.get("success").asBoolean(), response.body());
        return body.get("message");
    }

    @Test
    void connectGivesBrokerMetadata() throws Exception {
        // A body with only a profile and no action answers with broker metadata, just as the
        // explicit connect action below does.
        assertEquals("ActiveMQ", jms("{\"profile\":\"amq\"}").get("provider").asText());
        var rmq = jms("{\"profile\":\"rmq\",\"action\":\"connect\"}");
        assertTrue(rmq.get("provider").asText().contains("RabbitMQ"), rmq.toString());
        assertNotNull(rmq.get("jms.version"));
    }

    @Test
    void sendTextToQueueAndMapToTopic() throws Exception {
        // start() is needed for consumers here to receive. The topic consumer exists before the
        // sends because a non-durable topic subscriber only gets messages published after it
        // subscribes. The queue consumer can come later because the queue holds the message.
        try (Connection connection = new ActiveMQConnectionFactory(brokerUrl).createConnection()) {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer topic = session.createConsumer(session.createTopic("send.topic"));
            jms("{\"profile\":\"amq\",\"action\":\"send\",\"destination\":\"send.queue\",\"type\":\"queue\",\"payload\":\"hello\"}");
            // A string payload arrives as a TextMessage and an object payload as a MapMessage with
            // its keys as entries, as the two casts below check.
            jms("{\"profile\":\"amq\",\"action\":\"send\",\"destination\":\"send.topic\",\"type\":\"topic\",\"payload\":{\"a\":\"b\",\"n\":1}}");
            var text = assertInstanceOf(TextMessage.class, session.createConsumer(session.createQueue("send.queue")).receive(5000));
            assertEquals("hello", text.getText());
            var map = assertInstanceOf(MapMessage.class, topic.receive(5000));
            assertEquals("b", map.getString("a"));
            assertEquals(1, map.getInt("n"));
        }
        // RabbitMQ: the resolver maps the name to the AMQP queue of that name.
        Channel channel = rabbit.createChannel();
        // Arguments are durable false, exclusive false and auto-delete true. The purge drops
        // messages left over from an earlier run, so basicGet sees only this send.
        channel.queueDeclare("zenrelor.jms.send", false, false, true, null);
        channel.queuePurge("zenrelor.jms.send");
        jms("{\"profile\":\"rmq\",\"action\":\"send\",\"destination\":\"zenrelor.jms.send\",\"payload\":\"hello rabbit\"}");
        // autoAck true removes the message as it is read; null here would mean the resolver sent
        // it to some other queue.
        var got = channel.basicGet("zenrelor.jms.send", true);
        assertNotNull(got);
        assertEquals("hello rabbit", new String(got.getBody()));
        channel.close();
    }

    @Test
    void receiveGivesMessageThenTimesOut() throws Exception {
        // No connection.start() is needed, since it only governs delivery to consumers, not
        // sending.
        try (Connection connection = new ActiveMQConnectionFactory(brokerUrl).createConnection()) {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            var producer = session.createProducer(session.createQueue("recv.queue"));
            TextMessage other = session.createTextMessage("skipped");
            other.setStringProperty("kind", "other");
            producer.send(other);
            TextMessage wanted = session.createTextMessage("wanted");
            wanted.setStringProperty("kind", "wanted");
            wanted.setJMSCorrelationID("c-1");
            producer.send(wanted);
        }
        // The URL-encoded selector kind='wanted' makes the receive pass over the earlier "skipped"
        // message, which stays at the head of the queue.
        var message = receive("amq", "destination=recv.queue&destinationType=queue&timeout=5000&selector=kind%3D%27wanted%27");
        assertEquals("text", message.get("type").asText(), message.toString());
        assertEquals("wanted", message.get("payload").asText());
        assertEquals("c-1", message.at("/headers/correlation").asText());
        assertEquals("recv.queue", message.at("/headers/destination/queue").asText());
        // PERSISTENT is the JMS producer's default delivery mode, since the sender set none.
        assertEquals("PERSISTENT", message.at("/headers/mode").asText());
        assertEquals("wanted", message.at("/properties/kind").asText());
        // the default timeout 0 takes the message already waiting
        assertEquals("skipped", receive("amq", "destination=recv.queue&destinationType=queue").get("payload").asText());
        // Both messages are consumed by now, so a 300 ms wait ends with a null message and not an
        // error.
        assertTrue(receive("amq", "destination=recv.queue&destinationType=queue&timeout=300").isNull());
        // RabbitMQ: AMQP queues give the body as bytes
        Channel channel = rabbit.createChannel();
        channel.queueDeclare("zenrelor.jms.recv", false, false, true, null);
        channel.queuePurge("zenrelor.jms.recv");
        jms("{\"profile\":\"rmq\",\"action\":\"send\",\"destination\":\"zenrelor.jms.recv\",\"payload\":\"hi\"}");
        var rmq = receive("rmq", "destination=zenrelor.jms.recv&destinationType=queue&timeout=2000");
        // The body comes back as bytes; Jackson's binaryValue decodes the base64 text of the JSON
        // payload back into "hi".
        assertEquals("binary", rmq.get("type").asText(), rmq.toString());
        assertEquals("hi", new String(rmq.get("payload").binaryValue()));
        assertTrue(receive("rmq", "destination=zenrelor.jms.recv&destinationType=queue").isNull());
        channel.close();
    }

    @Test
    void receiveTimeoutIsCapped() throws Exception {
        // 30001 is one above the 30000 limit; the refusal still answers 200, with success false
        // and the allowed range in the text.
        var response = agent.get("/api/jms/amq/receive?destination=recv.queue&destinationType=queue&timeout=30001");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("\"success\":false") && response.body().contains("between 0 and 30000"), response.body());
    }
}
