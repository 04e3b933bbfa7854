/*
 * Checks basic startup against one shared connector-mode agent, plus separate short runs for the
 * command-line modes and a failing start.
 */
package com.zenrelor.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start jobs: command-line modes, connector mode with /agent/ping, and the management server.
 */
class StartTest {
    private static AgentProcess agent;

    @BeforeAll
    static void start() throws Exception {
        agent = AgentProcess.start("logging:\n  cloud: false\n");
    }

    @AfterAll
    static void stop() {
        agent.close();
    }

    @Test
    void versionAndHelp() throws Exception {
        // The version and help runs need no config or certificate, so an empty temporary folder is
        // enough. The version must start with three dotted numbers, such as 1.4.0-SNAPSHOT.
        var home = Files.createTempDirectory("agent");
        var version = AgentProcess.run(home, null, "--version");
        assertEquals(0, version.exitCode(), version.output());
        assertTrue(version.output().strip().matches("\\d+\\.\\d+\\.\\d+.*"), version.output());
        var help = AgentProcess.run(home, null, "--help");
        assertEquals(0, help.exitCode());
        assertTrue(help.output().contains("--connector-listen"), help.output());
    }

    @Test
    void missingConfigEndsWithStatusOne() throws Exception {
        // home() with empty YAML still makes the certificate; the config is then deleted, so the
        // start fails only because config.yml is missing.
        var home = AgentProcess.home("");
        Files.delete(home.resolve("conf/config.yml"));
        var result = AgentProcess.run(home, null, "--conf", "conf/config.yml", "--pem", "conf/cert.pem", "--key", "conf/cert.key",
                "--cert", "conf/cert.pem", "--connector-listen", "127.0.0.1:" + AgentProcess.freePort());
        // Exit status 1 and both messages are required. The output is passed as the assertion
        // message so a failure shows what the agent printed.
        assertEquals(1, result.exitCode(), result.output());
        assertTrue(result.output().contains("Missing agent configuration file: config.yml"), result.output());
        assertTrue(result.output().contains("Unrecoverable problem occurred during agent startup"), result.output());
    }

    @Test
    void pingAnswersVersionAndPlatform() throws Exception {
        // Only the presence of the three JSON keys is checked, not their values.
        var response = agent.get("/agent/ping");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("\"agent_version\""), response.body());
        assertTrue(response.body().contains("\"os_platform\""), response.body());
        assertTrue(response.body().contains("\"config_version\""), response.body());
    }

    @Test
    void managementHealth() throws Exception {
        assertEquals(200, agent.getMgmt("/health").statusCode());
        assertEquals(200, agent.getMgmt("/health/live").statusCode());
        // The readiness body is only searched for UP, so its detailed layout can change without
        // breaking the test.
        var ready = agent.getMgmt("/health/ready?detailed=true");
        assertEquals(200, ready.statusCode(), ready.body());
        assertTrue(ready.body().contains("UP"), ready.body());
    }
}
