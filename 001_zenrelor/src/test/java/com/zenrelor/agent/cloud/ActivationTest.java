/*
 * Drives the agent's --activate command line against a GatewayStandIn that is started once for the
 * class, then checks each certificate the agent writes by its subject and issuer. start() places
 * the CA file path in a temp folder and picks a free gateway port plus a second free port. Every
 * test passes that CA file back to the agent through --cert, so the issued chain can be checked
 * against it. The tests cover activation by code, a refresh from an existing certificate and key,
 * the interactive prompt flow and a refused code, and the gateway is closed after all of them.
 */
package com.zenrelor.agent.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelor.agent.AgentProcess;
import com.zenrelor.agent.pki.PKI;
import com.zenrelor.stub.gateway.GatewayStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Main --activate against the gateway stand-in, which issues the activation codes and signs the
 * agents' certificate requests with its CA.
 */
class ActivationTest {
    /**
     * These fields are shared by every test and set once in start(); gateway.cloud hands out the
     * activation codes that the tests feed to the agent.
     */
    private static Path caPem;
    private static int port;
    private static GatewayStandIn gateway;

    @BeforeAll
    static void start() throws Exception {
        caPem = Files.createTempDirectory("activation").resolve("ca.pem");
        port = AgentProcess.freePort();
        // The CA path is given to GatewayStandIn before it starts, and the tests pass that file to
        // the agent right away, so ca.pem has to exist once start returns.
        gateway = new GatewayStandIn(caPem).start(port, AgentProcess.freePort());
    }

    @AfterAll
    static void stop() {
        gateway.close();
    }

    private static String subjectAndIssuer(Path pem) throws Exception {
        var cert = PKI.parseCert(pem);
        return cert.getSubjectX500Principal().getName() + " by " + cert.getIssuerX500Principal().getName();
    }

    @Test
    void activateWithCodeRefreshAndStart() throws Exception {
        Path home = AgentProcess.home("logging:\n  cloud: false\n");
        var activated = AgentProcess.run(home, null, "--activate", "--code", gateway.cloud.activationCode("agent-7"),
                "--cert", caPem.toString(), "--force");
        assertEquals(0, activated.exitCode(), activated.output());
        assertEquals("CN=agent-7 by CN=Gateway stand-in CA", subjectAndIssuer(home.resolve("conf/cert.pem")));
        // The first PEM text is kept so the refresh can be shown to write a different certificate
        // that has the same subject and issuer.
        String first = Files.readString(home.resolve("conf/cert.pem"));
        // The refresh finds the gateway in the issued certificate and keeps the key.
        var refreshed = AgentProcess.run(home, null, "--activate", "--pem", "conf/cert.pem", "--key", "conf/cert.key",
                "--cert", caPem.toString(), "--force");
        assertEquals(0, refreshed.exitCode(), refreshed.output());
        assertNotEquals(first, Files.readString(home.resolve("conf/cert.pem")));
        assertEquals("CN=agent-7 by CN=Gateway stand-in CA", subjectAndIssuer(home.resolve("conf/cert.pem")));
        // Starting the agent in gateway mode with the refreshed pair shows the pair is usable, and
        // the agent's log reports the certificate's CN.
        try (var agent = AgentProcess.startGateway(home, port, caPem)) {
            assertTrue(agent.log().contains("CN: agent-7"), agent.log());
        }
    }

    @Test
    void interactiveActivation() throws Exception {
        Path home = AgentProcess.home("");
        // Standard input answers the prompts in order: the activation code, then "1", then
        // "issued". The assertions below find the result under home/issued.
        var result = AgentProcess.run(home, gateway.cloud.activationCode("agent-8") + "\n1\nissued\n",
                "--activate", "--interactive", "--cert", caPem.toString());
        assertEquals(0, result.exitCode(), result.output());
        assertEquals("CN=agent-8 by CN=Gateway stand-in CA", subjectAndIssuer(home.resolve("issued/cert.pem")));
        // The private key has to be readable and writable by its owner only.
        assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(home.resolve("issued/cert.key")));
    }

    @Test
    void codeNotIssuedByTheGatewayIsRefused() throws Exception {
        String code = gateway.cloud.activationCode("agent-9");
        // Everything up to and including the last '.' of a real code is kept and the tail is
        // replaced by "AAAA", so the code still looks well formed but fails the gateway's check.
        // The agent is expected to exit with status 2 and report the 403.
        var result = AgentProcess.run(AgentProcess.home(""), null, "--activate", "--code",
                code.substring(0, code.lastIndexOf('.') + 1) + "AAAA", "--cert", caPem.toString(), "--out-dir", "issued");
        assertEquals(2, result.exitCode(), result.output());
        assertTrue(result.output().contains("Failed to activate agent due to error 403"), result.output());
    }
}
