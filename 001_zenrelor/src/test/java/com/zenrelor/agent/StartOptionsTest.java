/*
 * Starts real agent processes through AgentProcess and checks, from their HTTP answers and the
 * files they leave, that the start options and monitoring take effect.
 */
package com.zenrelor.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The logging, PID file and deprecated start options, the debug route, and JavaMelody monitoring.
 */
class StartOptionsTest {

    @Test
    void logPidAndDeprecatedOptions() throws Exception {
        // The logs folder is created up front, and --log-suffix a makes the agent write
        // logs/agent-a.log, which is read below.
        Path home = AgentProcess.home("logging:\n  cloud: false\n");
        Files.createDirectories(home.resolve("logs"));
        try (var agent = AgentProcess.start(home, "--logs", "logs", "--log-suffix", "a", "--log-json", "--debug",
                "--log-rotation-off", "--pid-file", "agent.pid", "--port", "9999", "--shutdown-timeout", "5")) {
            // The debug route must answer with exactly this JSON array text, including its null
            // second element.
            assertEquals("[\"x\",null]", agent.get("/api?param=x").body());
            String fileLog = Files.readString(home.resolve("logs/agent-a.log"));
            assertTrue(fileLog.contains("\"level\":\"DEBUG\""), "JSON lines at debug level");
            assertTrue(fileLog.contains("Option '--port' is deprecated"));
            // agent.log captures only the process console, so the deprecation warning must appear
            // in the file log and be absent there.
            assertFalse(agent.log().contains("Option '--port' is deprecated"), "no console output without --log-stdout");
            assertTrue(Files.readString(home.resolve("agent.pid")).strip().matches("\\d+"));
        }
        // Checked after the try block, because close waits for the process to exit, and only then
        // is the PID file gone.
        assertFalse(Files.exists(home.resolve("agent.pid")), "PID file released on shutdown");
    }

    @Test
    void javaMelodyOnConnectorAndManagement() throws Exception {
        // The only difference from a default start is the OPA_MONITORING variable in the agent's
        // environment.
        try (var agent = AgentProcess.start(AgentProcess.home("logging:\n  cloud: false\n"), Map.of("OPA_MONITORING", "true"))) {
            assertEquals(200, agent.get("/agent/ping").statusCode());
            var report = agent.get("/monitoring");
            assertEquals(200, report.statusCode());
            // This label comes from the agent's translations bundle; the missing
            // MissingResourceException checked below shows that every other key was found in its
            // parent.
            assertTrue(report.body().contains("Active agent requests"), "the agent's graphs have labels");
            assertTrue(report.body().strip().endsWith("</html>"), "whole report page");
            var mgmtReport = agent.getMgmt("/monitoring");
            assertEquals(200, mgmtReport.statusCode());
            assertTrue(mgmtReport.body().strip().endsWith("</html>"), "whole report page");
            var data = agent.get("/melody_data");
            assertEquals(200, data.statusCode(), data.body());
            assertEquals(200, agent.get("/heap_dump").statusCode());
            assertFalse(agent.log().contains("MissingResourceException"), agent.log());
        }
    }
}
