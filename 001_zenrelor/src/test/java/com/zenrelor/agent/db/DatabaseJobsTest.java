/*
 * Runs one agent with database profiles pg (PostgreSQL), my and myout (both MariaDB through the
 * mysql adapter) and a files profile "out" on a temp dir, then drives it over HTTP. The servers
 * must answer on localhost at 5432 and 3306. Requests go through post, which requires HTTP 200 and
 * parses the JSON, or through ok, which also requires that success is not false. Each test drops
 * and recreates its own table, so tests do not depend on one another's data. probe is the
 * exception: it runs the agent as a separate command with --probe instead of using the shared
 * process.
 */
package com.zenrelor.agent.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.zenrelor.agent.AgentProcess;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The database jobs on PostgreSQL (profile pg): the /api/database routes, the /query servlet, the
 * async query to CSV; and on MariaDB (profile my, mysql adapter) where that adapter branches, and the
 * --probe mode.
 */
class DatabaseJobsTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Shared by the running agent and by the home that probe builds, so both see the same three
     * profiles.
     */
    private static final String DATABASES = "database:\n"
            + "  pg: { adapter: postgresql, host: 127.0.0.1, port: 5432, database: test, username: postgres }\n"
            + "  my: { adapter: mysql, host: 127.0.0.1, port: 3306, database: test, username: root, password: '' }\n"
            // Connector/J refuses OUT parameters on the streaming fetch size the mysql adapter sets by default
            + "  myout: { adapter: mysql, host: 127.0.0.1, port: 3306, database: test, username: root, password: '', defaultFetchSize: 0 }\n";
    private static AgentProcess agent;
    private static Path files;

    @BeforeAll
    static void start() throws Exception {
        files = Files.createTempDirectory("dbjob-files");
        agent = AgentProcess.start("logging:\n  cloud: false\n" + DATABASES + "files:\n  out: { base: " + files + " }\n");
    }

    @AfterAll
    static void stop() {
        agent.close();
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static JsonNode post(String path, String json) throws Exception {
        // Single quotes become double quotes, so the tests can write JSON inside Java strings;
        // this also means SQL here cannot carry quoted literals, and values are passed as typed
        // parameters instead.
        var response = agent.post(path, json.replace('\'', '"'));
        assertEquals(200, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    private static JsonNode ok(String path, String json) throws Exception {
        JsonNode body = post(path, json);
        // A body with no success field counts as success; only an explicit false fails.
        assertTrue(body.path("success").asBoolean(true), path + " " + body);
        return body;
    }

    /**
     * Typed values come as a JSON array [type, payload]; a string's payload is Base64 of its UTF-8
     * bytes, and this decodes it.
     */
    private static String str(JsonNode typed) {
        assertEquals("string", typed.get(0).asText(), typed.toString());
        return new String(Base64.getDecoder().decode(typed.get(1).asText()), StandardCharsets.UTF_8);
    }

    @Test
    void databaseApi() throws Exception {
        String api = "/api/database/pg", t = "dbjob_api";
        var info = agent.get(api).body();
        assertTrue(info.contains("\"product_name\":\"PostgreSQL\""), info);
        assertEquals(200, agent.get(api + "/validate").statusCode());
        ok(api + "/sql", "{'sql':'DROP TABLE IF EXISTS " + t + "','update_only':true}");
        assertEquals(0, ok(api + "/sql", "{'sql':'CREATE TABLE " + t + " (id INT PRIMARY KEY, name VARCHAR(20), born DATE)','update_only':true}")
                .get("update_count").asInt());
        // Each parameter is a [type, value] pair: json-type carries a raw JSON number, string a
        // Base64 text, date an ISO date; i=2 inserts (2, "n2", 2024-02-02).
        String insert = "{'sql':'INSERT INTO " + t + " VALUES (?, ?, ?)','params':[['json-type',%d],['string','%s'],['date','2024-02-0%d']]}";
        for (int i = 1; i <= 3; i++) {
            assertEquals(1, ok(api + "/update", insert.formatted(i, b64("n" + i), i)).get("rows_affected").asInt());
        }
        // All three names differ from "x"; with the rows ordered by id, offset 1 skips id 1 and
        // limit 1 keeps only id 2.
        JsonNode rows = ok(api + "/query", "{'sql':'SELECT id, name, born FROM " + t + " WHERE name <> ? ORDER BY id','params':[['string','"
                + b64("x") + "']],'limit':1,'offset':1}").get("rows");
        assertEquals(1, rows.size(), rows.toString());
        assertEquals("n2", str(rows.get(0).get("name")));
        assertEquals("[\"date\",\"2024-02-02\"]", rows.get(0).get("born").toString());
        // Without update_only, /sql returns the result rows, here all three.
        assertEquals(3, ok(api + "/sql", "{'sql':'SELECT * FROM " + t + "'}").get("rows").size());

        assertTrue(post(api + "/tables", "{}").toString().contains(t));
        assertTrue(post(api + "/tables/columns", "{'table':'" + t + "'}").toString().contains("\"born\""));
        assertTrue(post(api + "/tables/primarykeys", "{'table':'" + t + "'}").toString().contains("\"id\""));
        JsonNode explain = post(api + "/query/explain", "{'query':'SELECT id, name FROM " + t + "'}");
        assertEquals(2, explain.size(), explain.toString());

        // The first statement updates id 1 and the second deletes id 3, one row each, so 2 rows in
        // total.
        JsonNode batch = ok(api + "/query/multi", "{'query_type':'update','queries':['UPDATE " + t + " SET name = ? WHERE id = ?','DELETE FROM " + t
                + " WHERE id = ?'],'params':[[['string','" + b64("m") + "'],['json-type',1]],[['json-type',3]]]}");
        assertEquals(2, batch.get("rows_affected").asInt());
        ok(api + "/sql", "{'sql':'CREATE OR REPLACE FUNCTION dbjob_proc(a INT, OUT b INT) LANGUAGE plpgsql AS $$ BEGIN SELECT count(*) + a INTO b FROM "
                + t + "; END $$','update_only':true}");
        // the PostgreSQL driver reports every parameter as IN, so the OUT value comes back as a dataset
        JsonNode out = ok(api + "/query/multi", "{'query_type':'multiselect','queries':['{call dbjob_proc(?)}'],'params':[[['json-type',40]]]}");
        // After the delete, two rows remain, so the function returns 2 + 40 = 42.
        assertTrue(out.get("datasets").toString().contains("42"), out.toString());

        // A failing query still answers HTTP 200, with success false and the driver's message.
        JsonNode error = post(api + "/query", "{'sql':'SELECT * FROM dbjob_missing'}");
        assertFalse(error.get("success").asBoolean(), error.toString());
        assertTrue(error.get("error").asText().contains("dbjob_missing"), error.toString());
    }

    @Test
    void queryServlet() throws Exception {
        String t = "dbjob_qs", q = "{'profile':'pg','query_type':'%s','query':'%s','params':%s}";
        assertTrue(ok("/query", "{'query_type':'version'}").has("version"));
        ok("/query", q.formatted("update", "DROP TABLE IF EXISTS " + t, "[]"));
        ok("/query", q.formatted("update", "CREATE TABLE " + t + " (id " + "SERIAL PRIMARY KEY, name VARCHAR(20), at TIMESTAMP NULL)", "[]"));
        // A timestamp is given as [seconds, nanos].
        JsonNode inserted = ok("/query", q.formatted("insert", "INSERT INTO " + t + " (name, at) VALUES (?, ?)",
                "[['string','" + b64("ä1") + "'],['timestamp',[1700000000,0]]]"));
        // PostgreSQL returns every column as generated keys, and then the code answers null
        assertTrue(inserted.get("inserted_id").isNull(), inserted.toString());
        ok("/query", q.formatted("insert", "INSERT INTO " + t + " (name, at) VALUES (?, ?)",
                "[['string','" + b64("b2") + "'],['time',null,'timestamp',1700000001,0]]"));
        // Both inserted timestamps are at or after 1700000000, and ordering by id puts the "ä1"
        // row first.
        JsonNode rows = ok("/query", q.formatted("select", "SELECT name, at FROM " + t + " WHERE at >= ? ORDER BY id",
                "[['timestamp',[1700000000,0]]]")).get("rows");
        assertEquals(2, rows.size(), rows.toString());
        assertEquals("ä1", str(rows.get(0).get("name")));
        // A time parameter given as one number of seconds is cast to a timestamp, and exactly one
        // row comes back.
        assertEquals(1, ok("/query", q.formatted("select", "SELECT CAST(? AS TIMESTAMP) AS at", "[['time',1700000002]]")).get("rows").size());
        JsonNode datasets = ok("/query", q.formatted("multiselect", "SELECT count(*) AS n FROM " + t, "[]")).get("datasets");
        // Each dataset cell is a [type, value] pair, so index 1 holds the count, 2 after the two
        // inserts.
        assertEquals(2, datasets.get(0).get(0).get("n").get(1).asInt(), datasets.toString());
        JsonNode columns = ok("/query", q.formatted("describe", "SELECT name FROM " + t, "[]")).get("columns");
        assertEquals("name", columns.get(0).get("name").asText(), columns.toString());
        // The describe answer carries the PostgreSQL type id of each column.
        assertTrue(columns.get(0).has("pg_oid"), columns.toString());
        JsonNode metadata = ok("/query", "{'profile':'pg','query_type':'metadata','query':'-','type':'columns','params2':{'table':'" + t + "'}}");
        // The columns of the table are id, name and at.
        assertEquals(3, metadata.get("metadata").size(), metadata.toString());
        assertEquals(1, ok("/query", q.formatted("delete", "DELETE FROM " + t + " WHERE name = ?", "[['string','" + b64("b2") + "']]"))
                .get("rows_affected").asInt());
    }

    @Test
    void typedParameterErrors() throws Exception {
        // The assertions match the exact error text that comes from decoding the parameters, so
        // any rewording of those messages breaks this test.
        String q = "{'profile':'pg','query_type':'update','query':'SELECT ?','params':[%s]}";
        assertEquals("java.lang.IllegalArgumentException: Bad representation of struct: missing data type qualifier",
                post("/query", q.formatted("['struct',{'a':['json-type',1]}]")).get("error").asText());
        assertEquals("java.lang.IllegalArgumentException: Bad representation of array: got String instead of List",
                post("/query", q.formatted("['array','x','int4']")).get("error").asText());
        assertEquals("Missing query", post("/query", "{'profile':'pg'}").get("error").asText());
    }

    /**
     * Where the mysql adapter branches: its streaming fetch size, OUT parameters (which need
     * defaultFetchSize: 0) and the generated key as inserted_id.
     */
    @Test
    void mariaDbAdapter() throws Exception {
        String api = "/api/database/my", t = "dbjob_my";
        // Connector/J reports its own name even against MariaDB.
        assertTrue(agent.get(api).body().contains("\"driver_name\":\"MySQL Connector/J\""));
        ok(api + "/sql", "{'sql':'DROP TABLE IF EXISTS " + t + "','update_only':true}");
        ok(api + "/sql", "{'sql':'CREATE TABLE " + t + " (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20))','update_only':true}");
        JsonNode inserted = ok("/query", "{'profile':'my','query_type':'insert','query':'INSERT INTO " + t + " (name) VALUES (?)','params':[['string','"
                + b64("ä1") + "']]}");
        // Unlike PostgreSQL, MariaDB returns only the AUTO_INCREMENT column as generated key, so
        // inserted_id is a number.
        assertTrue(inserted.get("inserted_id").isNumber(), inserted.toString());
        assertEquals("ä1", str(ok(api + "/query", "{'sql':'SELECT name FROM " + t + "'}").get("rows").get(0).get("name")));
        ok(api + "/sql", "{'sql':'CREATE OR REPLACE PROCEDURE dbjob_proc(IN a INT, OUT b INT) BEGIN SELECT count(*) + a INTO b FROM " + t
                + "; END','update_only':true}");
        // jdbc_type 4 is java.sql.Types.INTEGER; with one row in the table, the procedure sets b
        // to 1 + 41 = 42, which is reported under output, not datasets.
        JsonNode out = ok("/api/database/myout/query/multi", "{'query_type':'multiselect','queries':['{call dbjob_proc(?, ?)}'],"
                + "'params':[[['json-type',41],['json-type',{'type':'OUT','jdbc_type':4}]]]}");
        assertTrue(out.get("output").toString().contains("42"), out.toString());
    }

    @Test
    void asyncQueryToCsv() throws Exception {
        // The query gives two rows, (1, x) and (2, y), with the text values bound as parameters.
        String api = "/api/database/pg", sql = "SELECT 1 AS a, ? AS b UNION ALL SELECT 2, ?";
        String params = "[['string','" + b64("x") + "'],['string','" + b64("y") + "']]";
        String staged = asyncResult(api, "{'sql':'" + sql + "','params':" + params + ",'staging':true}").get("path").asText();
        var download = agent.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + agent.port + "/api/staging/download?path=" + staged))
                .header("Range", "bytes=0-2"));
        assertEquals(206, download.statusCode(), download.body());
        assertEquals("a,b", download.body());
        var head = agent.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + agent.port + "/api/staging/download?path=" + staged))
                .method("HEAD", HttpRequest.BodyPublishers.noBody()));
        assertEquals(200, head.statusCode());

        // A local server on a free port records the method and body of whatever the agent uploads.
        HttpServer sink = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicReference<String> put = new AtomicReference<>();
        sink.createContext("/", exchange -> {
            put.set(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        sink.start();
        try {
            asyncResult(api, "{'sql':'" + sql + "','params':" + params + ",'target':'http://127.0.0.1:"
                    + sink.getAddress().getPort() + "/up.csv'}");
            assertTrue(put.get().startsWith("PUT a,b"), put.get());
        } finally {
            sink.stop(0);
        }
        asyncResult(api, "{'sql':'" + sql + "','params':" + params + ",'target':'file://out/pg.csv','csv_settings':{'delimiter':';'}}");
        assertTrue(Files.readString(files.resolve("pg.csv")).contains("2;y"));
        // Offset 1 drops the first data row, so only (2, y) is written.
        asyncResult(api, "{'sql':'" + sql + "','params':" + params + ",'offset':1,'target':'file://out/off.csv'}");
        String skipped = Files.readString(files.resolve("off.csv"));
        assertTrue(skipped.contains("2,y") && !skipped.contains("1,x"), skipped);
        // With neither staging nor target, the rows come back inline in the task result, with text
        // decoded.
        JsonNode custom = asyncResult(api, "{'sql':'" + sql + "','params':" + params + "}");
        assertTrue(custom.toString().contains("\"y\""), custom.toString());
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds; every poll must report success, and the
     * inner result is returned once the state is COMPLETE.
     */
    private static JsonNode asyncResult(String api, String body) throws Exception {
        String id = ok(api + "/async/query", body).get("task_id").asText();
        for (int i = 0; i < 100; i++) {
            JsonNode result = JSON.readTree(agent.get(api + "/async/result?task_id=" + id).body());
            assertTrue(result.get("success").asBoolean(), result.toString());
            if ("COMPLETE".equals(result.at("/result/state").asText())) {
                return result.at("/result/result");
            }
            Thread.sleep(100);
        }
        throw new AssertionError("async query " + id + " did not complete");
    }

    @Test
    void probe() throws Exception {
        var home = AgentProcess.home(DATABASES);
        // Runs the agent as its own process on profile my with --probe; the exit code and output
        // are checked below.
        var result = AgentProcess.run(home, null, "--probe", "--profile", "my", "--sql", "SELECT 1 UNION ALL SELECT 2", "--noconvert");
        assertEquals(0, result.exitCode(), result.output());
        assertTrue(result.output().contains("Connection validated successfully."), result.output());
        assertTrue(result.output().contains("Retrieved 2 rows"), result.output());
    }
}
