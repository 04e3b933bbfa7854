package com.zenrelor.agent.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelor.agent.AgentProcess;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The command-line script jobs of /api/command_line_scripts/{profile}, run by the started agent.
 */
class ScriptTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String BASE = "/api/command_line_scripts/tools";
    private static AgentProcess agent;

    @BeforeAll
    static void start() throws Exception {
        agent = AgentProcess.start("""
            command_line_scripts:
              tools:
                timeout: 2
                scripts:
                  greet:
                    name: Greet
                    parameters:
                      - name: who
                        quote: "'"
                        schema: { label: Who, optional: false }
                      - name: mode
                        schema: { optional: true, control_type: select, pick_list: [fast, { label: Slow, value: slow }] }
                    command: [ "/bin/echo", "hi {{who}}", { value: "--mode={{mode}}", if: mode } ]
                  sleep:
                    name: Sleep
                    command: [ "/bin/sh", "-c", "sleep 3; touch slept" ]
                  big:
                    name: Big
                    command: [ "/bin/sh", "-c", "head -c 60000 /dev/zero | tr '\\\\0' a" ]
            """);
    }

    @AfterAll
    static void stop() {
        agent.close();
    }

    private static JsonNode post(String path, String json) throws Exception {
        var response = agent.post(BASE + path, json);
        assertEquals(200, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    @Test
    void list() throws Exception {
        var body = post("/list", "{}");
        assertTrue(body.get("success").asBoolean(), body.toString());
        assertEquals(3, body.get("result").size(), body.toString());
    }

    @Test
    void details() throws Exception {
        var result = post("/details", "{\"script_id\":\"greet\"}").get("result");
        assertEquals("greet", result.get("script_id").asText());
        assertEquals("Greet", result.get("name").asText());
        assertTrue(result.get("parameters").toString().contains("\"pick_list\":[[\"fast\",\"fast\"],[\"Slow\",\"slow\"]]"),
            result.toString());
    }

    @Test
    void executeQuotesAndDropsEmptyConditionalParts() throws Exception {
        var body = post("/execute", "{\"script_id\":\"greet\",\"parameters\":{\"who\":\"it's\",\"mode\":\"fast\"}}");
        assertTrue(body.get("success").asBoolean(), body.toString());
        assertEquals("hi 'it\\'s' --mode=fast\n", body.get("result").get("system_out").asText());
        assertEquals(0, body.get("result").get("exit_code").asInt());
        body = post("/execute", "{\"script_id\":\"greet\",\"parameters\":{\"who\":\"x\",\"mode\":\"\"}}");
        assertEquals("hi 'x'\n", body.get("result").get("system_out").asText(), body.toString());
    }

    @Test
    void executeEndsAtTheTimeoutAndCapsTheOutput() throws Exception {
        var body = post("/execute", "{\"script_id\":\"sleep\"}");
        assertTrue(!body.get("success").asBoolean() && body.get("error").asText().startsWith("Time limit 2 seconds exceeded"),
            body.toString());
        Thread.sleep(2000);
        assertFalse(Files.exists(agent.home.resolve("slept")), "the timed-out script went on running");
        body = post("/execute", "{\"script_id\":\"big\"}");
        assertEquals(ScriptProfile.MAX_OUTPUT_LENGTH, body.get("result").get("system_out").asText().length());
    }

    @Test
    void badScriptIdAndParametersAreRefused() throws Exception {
        var body = post("/execute", "{\"script_id\":\"nope\"}");
        assertEquals("Unknown command nope", body.get("error").asText(), body.toString());
        body = post("/execute", "{\"parameters\":{\"who\":\"x\"}}");
        assertEquals("Script id must be defined", body.get("error").asText(), body.toString());
        body = post("/execute", "{\"script_id\":\"greet\",\"parameters\":{\"whom\":\"x\"}}");
        assertEquals("Unknown parameter whom", body.get("error").asText(), body.toString());
    }

    @Test
    void asyncExecuteAndResult() throws Exception {
        var body = post("/async/execute", "{\"script_id\":\"greet\",\"parameters\":{\"who\":\"a b\"},\"timeout\":1}");
        var taskId = body.get("task_id").asText();
        JsonNode result = null;
        for (int i = 0; i < 100 && (result == null || result.get("state").asText().equals("RUNNING")); i++) {
            Thread.sleep(100);
            result = JSON.readTree(agent.get(BASE + "/async/result?task_id=" + taskId).body()).get("result");
        }
        assertEquals("COMPLETE", result.get("state").asText(), result.toString());
        assertEquals("hi 'a b'\n", result.get("result").get("system_out").asText());
        result = JSON.readTree(agent.get(BASE + "/async/result?task_id=none").body()).get("result");
        assertEquals("NOT_FOUND", result.get("state").asText());
    }
}
