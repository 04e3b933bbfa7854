package com.zenrelor.agent.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelor.agent.AgentProcess;
import com.zenrelor.agent.config.Configuration;
import com.zenrelor.stub.schemaregistry.SchemaRegistryStandIn;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.server.KafkaRaftServer;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.IsolationLevel;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Kafka jobs of a connector-mode agent, against a KRaft broker run in this JVM and the schema
 * registry stand-in. Profile "k" uses the registry, profile "plain" does not.
 */
public class KafkaJobsTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Two-field proto3 schema that the protobuf test registers and sends JSON against.
     */
    private static final String PERSON_PROTO = "syntax = \"proto3\";\nmessage Person {\n  string name = 1;\n  int32 age = 2;\n}\n";
    /**
     * One-field Avro record; the schemas test renames the record so its registration makes a
     * distinct schema.
     */
    private static final String AVRO_SCHEMA = "{\"type\":\"record\",\"name\":\"Order\",\"fields\":[{\"name\":\"id\",\"type\":\"long\"}]}";

    private static KafkaRaftServer broker;
    private static SchemaRegistryStandIn registry;
    private static AgentProcess agent;
    /**
     * host:port bootstrap list shared by the agent config, the Admin client, read() and profile().
     */
    private static String servers;
    private static String registryUrl;

    /** A KRaft broker and controller in this JVM, listening on the given loopback port. */
    public static KafkaRaftServer startBroker(int port) throws Exception {
        // The controller listener needs its own port, apart from the client port the caller
        // passed.
        int controllerPort = AgentProcess.freePort();
        Path logs = Files.createTempDirectory("kafka");
        // what "kafka-storage format" writes for a KRaft node
        Files.writeString(logs.resolve("meta.properties"), "version=1\ncluster.id=" + Uuid.randomUuid() + "\nnode.id=1\n");
        Properties p = new Properties();
        p.put("process.roles", "broker,controller");
        p.put("node.id", "1");
        // Single-voter quorum: node 1 at the controller port, the same node that serves as broker.
        p.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
        p.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controllerPort);
        p.put("controller.listener.names", "CONTROLLER");
        p.put("log.dirs", logs.toString());
        // With only one broker, the internal offsets and transaction topics can get just one
        // replica; Kafka's default of 3 could not be met.
        p.put("offsets.topic.replication.factor", "1");
        p.put("transaction.state.log.replication.factor", "1");
        // Lets consumer groups rebalance at once instead of waiting out the default delay.
        p.put("group.initial.rebalance.delay.ms", "0");
        KafkaRaftServer server = new KafkaRaftServer(new kafka.server.KafkaConfig(p), Time.SYSTEM);
        server.startup();
        return server;
    }

    @BeforeAll
    static void start() throws Exception {
        int port = AgentProcess.freePort();
        broker = startBroker(port);
        servers = "127.0.0.1:" + port;
        registry = new SchemaRegistryStandIn(AgentProcess.freePort());
        registryUrl = "http://127.0.0.1:" + registry.port();
        agent = AgentProcess.start("""
                kafka:
                  k:
                    url: kafka://%s
                    timeout: 30
                    schema.registry.url: %s
                  plain:
                    servers: %s
                    timeout: 30
                """.formatted(servers, registryUrl, servers));
    }

    @AfterAll
    static void stop() {
        // Stops in reverse order of start; the null checks cover a start() that failed partway.
        if (agent != null) {
            agent.close();
        }
        if (registry != null) {
            registry.close();
        }
        if (broker != null) {
            broker.shutdown();
        }
    }

    @Test
    void clusterIdAndController() throws Exception {
        // The cluster id must equal the one Admin reports, and controller_node is "1", the node.id
        // given in startBroker.
        JsonNode cluster = json(agent.get("/api/kafka/plain"), 200);
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", servers))) {
            assertEquals(admin.describeCluster().clusterId().get(), cluster.get("id").asText());
        }
        assertEquals("1", cluster.get("controller_node").asText());
    }

    @Test
    void listTopics() throws Exception {
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", servers))) {
            // all().get() waits until the topic exists before the agent lists topics.
            admin.createTopics(List.of(new NewTopic("listed.topic", 1, (short) 1))).all().get();
        }
        JsonNode topics = json(agent.get("/api/kafka/plain/topics"), 200);
        assertTrue(topics.toString().contains("{\"name\":\"listed.topic\",\"partition_count\":0}"), topics.toString());
    }

    @Test
    void sendJson() throws Exception {
        // One record with key k1 and a header h of two values. Its reported size of 9 equals the 2
        // bytes of k1 plus the 7 bytes of {"a":1}.
        JsonNode meta = json(agent.post("/api/kafka/plain/topics/orders.v1", """
                {"partition": 0, "records": [{"key": "k1", "value_type": "JSON", "value": "{\\"a\\":1}", "headers": {"h": ["1", "2"]}}]}
                """), 200);
        assertEquals("orders.v1", meta.get("topic").asText());
        // getLast is the newest record on partition 0, which the agent's reply must match by
        // offset and timestamp.
        ConsumerRecord<byte[], byte[]> record = read("orders.v1").getLast();
        assertEquals(meta.get("offset").asLong(), record.offset());
        assertEquals(meta.get("timestamp").asLong(), record.timestamp());
        assertEquals(9, meta.get("size").asInt());
        assertEquals("{\"a\":1}", new String(record.value()));
        assertEquals(2, record.headers().toArray().length);
    }

    @Test
    void sendAvroThroughRegistry() throws Exception {
        // The subject follows the topic name plus -value, and the id it returns goes into the
        // value's header below.
        int id = register("avro.orders-value", AVRO_SCHEMA, "AVRO");
        Schema schema = new Schema.Parser().parse(AVRO_SCHEMA);
        GenericData.Record order = new GenericData.Record(schema);
        order.put("id", 42L);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A five-byte header of one zero byte and the schema id as a big-endian int (ByteBuffer's
        // default order), then the Avro binary body. This framed value is sent base64-encoded, and
        // the bytes on the topic must equal it exactly.
        out.write(ByteBuffer.allocate(5).put((byte) 0).putInt(id).array());
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
        new GenericDatumWriter<GenericData.Record>(schema).write(order, encoder);
        encoder.flush();
        String value = Base64.getEncoder().encodeToString(out.toByteArray());
        json(agent.post("/api/kafka/k/topics/avro.orders", """
                {"records": [{"value_type": "AVRO", "value_schema_id": %d, "value": "%s"}]}
                """.formatted(id, value)), 200);
        assertEquals(value, Base64.getEncoder().encodeToString(read("avro.orders").getLast().value()));
    }

    @Test
    void sendProtobufThroughRegistry() throws Exception {
        int id = register("people-value", PERSON_PROTO, "PROTOBUF");
        // The value is JSON, but its schema id points at the protobuf schema; decoding the stored
        // bytes back to the same JSON shows they were written against that schema.
        json(agent.post("/api/kafka/k/topics/people", """
                {"records": [{"value_type": "JSON", "value_schema_id": %d, "value": "{\\"name\\":\\"Ann\\",\\"age\\":3}"}]}
                """.formatted(id)), 200);
        AdaptiveDeserializer deserializer = new AdaptiveDeserializer();
        // Configured from profile k's consumer settings, so it finds the same registry as the
        // agent.
        deserializer.configure(profile(new ConsumerRegistry<>()).getConfig().getConsumerConfig("t", null), false);
        assertEquals("{\"name\":\"Ann\",\"age\":3}", deserializer.deserialize("people", read("people").getLast().value()));
    }

    @Test
    void sendBatch() throws Exception {
        // The top-level value_type applies to every message; the reply lists each success with its
        // index in the request, so the second message has index 1.
        JsonNode reply = json(agent.post("/api/kafka/plain/topics/batched/batch", """
                {"value_type": "JSON", "messages": [{"key": "a", "value": "1"}, {"key": "b", "value": "2", "headers": {"h": ["x"]}}]}
                """), 200);
        assertEquals(0, reply.get("failed").size());
        assertEquals(1, reply.get("successful").get(1).get("index").asInt());
        // With one partition, the records read back keep the order they were sent in.
        assertEquals(List.of("1", "2"), read("batched").stream().map(r -> new String(r.value())).toList());
    }

    @Test
    void fetchMessagesWithoutConsumer() throws Exception {
        // In connector mode no subscription registers a consumer for the flow.
        JsonNode reply = json(agent.post("/api/kafka/plain/messages", "{\"flow_id\": 5, \"count\": 10}"), 200);
        // With no consumer registered for flow 5, the reply is empty with has_more false, not an
        // error.
        assertEquals("{\"records\":[],\"has_more\":false}", reply.toString());
    }

    @Test
    void fetchMessagesFromLastSeenOffsets() throws Exception {
        // Three messages on a fresh topic, so m0, m1 and m2 sit at offsets 0, 1 and 2 of partition
        // 0.
        json(agent.post("/api/kafka/plain/topics/fetched/batch",
                "{\"messages\": [{\"value\": \"m0\"}, {\"value\": \"m1\"}, {\"value\": \"m2\"}]}"), 200);
        ConsumerRegistry<ZenrelorKafkaConsumer<Object, Object>> consumers = new ConsumerRegistry<>();
        KafkaConnectionProfile profile = profile(consumers);
        // set up as the hub's wakeup-trigger subscription does
        KafkaSubscription subscription = new KafkaSubscription("http://hook", "regular", 7, "k", "fetched", null, null, "earliest");
        try (ZenrelorKafkaConsumer<Object, Object> consumer = new ZenrelorKafkaConsumer<>(new KafkaConsumer<>(
                profile.getConfig().getConsumerConfig(120_000, "earliest", IsolationLevel.READ_COMMITTED)), "fetched")) {
            consumer.reassign();
            // Registering the consumer under the subscription is what lets profile.fetchMessages
            // find it for flow 7.
            consumers.put(subscription, consumer);
            // Flow 7, a count of 1, and offset 0 already seen on partition 0. The reply starts
            // after offset 0, so it holds only m1, and has_more is true because m2 follows.
            FetchMessagesResponse response = profile.fetchMessages(new FetchMessagesRequest(7, 1, List.of(new PartitionOffset(0, 0))));
            assertEquals(List.of("m1"), response.records().stream().map(KafkaRecord::value).toList());
            assertTrue(response.hasMore());
        } finally {
            // Runs even when an assertion fails, so the profile built here is always torn down.
            profile.destroy();
        }
    }

    @Test
    void schemas() throws Exception {
        // Registered with no schemaType, and the single-schema lookup later reports AVRO for it.
        int id = register("listed-value", AVRO_SCHEMA.replace("Order", "Listed"), null);
        JsonNode all = json(agent.get("/api/kafka/k/schemas"), 200);
        assertTrue(all.get("success").asBoolean());
        // findValuesAsText gives every subject in list order, so its index selects the matching
        // schema entry.
        JsonNode listed = all.get("schemas").get(all.get("schemas").findValuesAsText("subject").indexOf("listed-value"));
        assertEquals(id, listed.get("id").asInt(), all.toString());
        JsonNode one = json(agent.get("/api/kafka/k/schemas/" + id), 200);
        assertEquals("AVRO", one.get("schema").get("schema_type").asText());
        assertTrue(one.get("schema").get("schema").asText().contains("Listed"));
    }

    @Test
    void schemasWithoutRegistry() throws Exception {
        JsonNode reply = json(agent.get("/api/kafka/plain/schemas"), 200);
        // Profile plain has no schema.registry.url, so the schema routes answer with this error
        // naming the profile.
        assertEquals("Schema registry is not configured for kafka profile [plain]", reply.get("error").asText());
    }

    @Test
    void deprecatedSubscriptionRoutes() throws Exception {
        HttpResponse<String> put = agent.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + agent.port + "/api/kafka/k/topics/t/subscription"))
                .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString("{}")));
        // The PUT answers subscription_id 0 whatever its body, and the DELETE answers 200 with an
        // empty body for any id.
        assertEquals("{\"subscription_id\":0}", put.body());
        HttpResponse<String> delete = agent.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + agent.port + "/api/kafka/k/topics/t/subscription/3")).DELETE());
        assertEquals(200, delete.statusCode());
        assertEquals("", delete.body());
    }

    /**
     * Builds profile k in this JVM from the broker's servers and the registry URL, with the test's
     * class loader and the caller's ConsumerRegistry.
     */
    private static KafkaConnectionProfile profile(ConsumerRegistry<ZenrelorKafkaConsumer<Object, Object>> consumers) {
        return new KafkaConnectionProfile("k", new Configuration(Map.<String, Object>of("servers", servers, "schema.registry.url", registryUrl)),
                KafkaJobsTest.class.getClassLoader(), consumers);
    }

    private static int register(String subject, String schema, String type) throws Exception {
        // The schemaType field is left out when type is null, so the registry takes its default
        // type.
        String body = JSON.writeValueAsString(type == null ? Map.of("schema", schema) : Map.of("schema", schema, "schemaType", type));
        HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(registryUrl + "/subjects/" + subject + "/versions"))
                .header("Content-Type", "application/vnd.schemaregistry.v1+json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        return json(reply, 200).get("id").asInt();
    }

    /**
     * Manual assignment needs no group id. The end offset is taken once after seeking to the
     * beginning, and polling stops when the position reaches it, so records appended later are not
     * read. Only partition 0 is read.
     */
    private static List<ConsumerRecord<byte[], byte[]>> read(String topic) {
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", servers),
                new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            TopicPartition tp = new TopicPartition(topic, 0);
            consumer.assign(List.of(tp));
            consumer.seekToBeginning(List.of(tp));
            long end = consumer.endOffsets(List.of(tp)).get(tp);
            List<ConsumerRecord<byte[], byte[]>> records = new ArrayList<>();
            while (consumer.position(tp) < end) {
                consumer.poll(Duration.ofSeconds(1)).forEach(records::add);
            }
            return records;
        }
    }

    private static JsonNode json(HttpResponse<String> response, int status) throws Exception {
        // Fails with the response body as the message when the status differs, then parses the
        // body as JSON.
        assertEquals(status, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }
}
