package com.zenrelor.agent.ntlm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelor.agent.AgentProcess;
import com.zenrelor.stub.ntlm.NtlmServerStandIn;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The NTLM pass-through of /api/ntlm/{profile}/request, run by the started agent against the NTLM
 * server stand-in, which checks the agent's type 3 answer and echoes the request it got.
 */
class NtlmJobsTest {
    private static NtlmServerStandIn server;
    private static AgentProcess agent;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        server = new NtlmServerStandIn(AgentProcess.freePort(), "alice", "s3cret");
        base = "http://127.0.0.1:" + server.port();
        agent = AgentProcess.start("logging:\n  cloud: false\nntlm:\n"
            + "  iis:\n    auth: \"alice:s3cret@CORP/WS1\"\n    base_url: " + base + "\n"
            + "  wrong:\n    auth: \"@CORP\"\n    username: alice\n    password: wrong\n    base_url: " + base + "\n"
            + "  nouser:\n    auth: \"nobody\"\n    base_url: " + base + "\n");
    }

    @AfterAll
    static void stop() {
        agent.close();
        server.close();
    }

    private static HttpResponse<String> request(String profile, String method, String url, String body) throws Exception {
        // X-Zenrelor-Url selects the target, and X-Trace stands in for an ordinary header that
        // must be forwarded.
        return agent.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + agent.port + "/api/ntlm/" + profile + "/request"))
            .header("X-Zenrelor-Url", url).header("X-Zenrelor-Context", "ctx").header("X-Trace", "t1")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)));
    }

    @Test
    void requestsPassThroughNtlm() throws Exception {
        for (String method : new String[] {"GET", "POST", "PUT", "DELETE", "PATCH"}) {
            String body = method.equals("GET") || method.equals("DELETE") ? null : "payload of " + method;
            // POST uses an absolute URL under base_url, while the other methods use a path
            // relative to it. Both must reach /app/items?id=7.
            String url = method.equals("POST") ? base + "/app/items?id=7" : "app/items?id=7";
            var response = request("iis", method, url, body);
            assertEquals(200, response.statusCode(), method + ": " + response.body());
            assertTrue(response.body().startsWith(method + " /app/items?id=7\n"), response.body());
            String echo = response.body().toLowerCase();
            assertTrue(echo.contains("x-trace: t1\n"), response.body());
            // The agent's own X-Zenrelor headers must be removed before the request is forwarded.
            assertFalse(echo.contains("x-zenrelor"), response.body());
            if (body != null) {
                assertTrue(response.body().endsWith("\n\n" + body), response.body());
            }
        }
    }

    @Test
    void refusals() throws Exception {
        var wrong = request("wrong", "GET", "/app", null);
        assertEquals(401, wrong.statusCode(), wrong.body());
        assertEquals("NTLM", wrong.headers().firstValue("WWW-Authenticate").orElse(null));
        assertEquals("Unauthorized\n", wrong.body());

        var noUser = request("nouser", "GET", "/app", null);
        assertEquals(500, noUser.statusCode(), noUser.body());
        assertTrue(agent.log().contains("[nouser]: 'username' or 'password' is not provided"), agent.log());

        var otherBase = request("iis", "GET", "http://127.0.0.2:" + server.port() + "/app", null);
        assertEquals(500, otherBase.statusCode(), otherBase.body());
    }
}
