/*
 * Runs one agent with two SMB profiles on the same server: "files" with working credentials and
 * "wrong" with bad ones. Every test works under its own subfolder of DIR, a folder name new to
 * each run. The jobs are posted as JSON to /api/smb/files/{job} through call, which requires HTTP
 * 200, because errors also come back as 200 with success false in the body. Uploads send raw bytes
 * with path and offset in the query string. start aborts the whole class only when no server
 * answers and CI is not "true".
 */
package com.zenrelor.agent.smb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelor.agent.AgentProcess;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The /api/smb/{profile} jobs against Debian's smbd, started by .ci/samba (127.0.0.1:1445, share "share",
 * user smbtest/smbtest-pass; SMB_HOST, SMB_PORT, SMB_SHARE, SMB_USER, SMB_PASSWORD override them).
 * Skipped when nothing answers there and CI is unset; under CI=true they run and fail.
 */
class SmbJobsTest {
    private static final String HOST = env("SMB_HOST", "127.0.0.1");
    private static final int PORT = Integer.parseInt(env("SMB_PORT", "1445"));
    /**
     * System.nanoTime makes the folder name differ between runs, so leftovers on the share from
     * earlier runs do not clash.
     */
    private static final String DIR = "t" + System.nanoTime();
    private static AgentProcess agent;

    /**
     * An empty variable counts as unset and gives the fallback.
     */
    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    @BeforeAll
    static void start() throws Exception {
        // A bare TCP connect checks that something listens before the agent is started.
        try (Socket ignored = new Socket(HOST, PORT)) {
            // smbd answers
        } catch (IOException e) {
            // Under CI=true the failed connect is swallowed and the agent still starts, so each
            // test then fails on its own calls.
            if (!"true".equals(System.getenv("CI"))) {
                System.err.println("SmbJobsTest skipped: no SMB server on " + HOST + ":" + PORT + "; run .ci/samba (as root)");
                Assumptions.abort("No SMB server on " + HOST + ":" + PORT);
            }
        }
        agent = AgentProcess.start("smb:\n  files:\n    host: " + HOST + "\n    port: " + PORT
                + "\n    shareName: " + env("SMB_SHARE", "share") + "\n    username: " + env("SMB_USER", "smbtest")
                + "\n    password: " + env("SMB_PASSWORD", "smbtest-pass") + "\n"
                + "  wrong:\n    host: " + HOST + "\n    port: " + PORT + "\n    shareName: share\n"
                + "    username: nobody\n    password: bad\n");
    }

    @AfterAll
    static void stop() {
        // agent stays null when start aborted.
        if (agent != null) {
            agent.close();
        }
    }

    private static String call(String job, String json) throws Exception {
        HttpResponse<String> response = agent.post("/api/smb/files/" + job, json);
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static String upload(String path, long offset, String content) throws Exception {
        // Path and offset are put into the URL as they are, with no encoding, so test paths keep
        // to characters that need no escaping.
        return agent.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + agent.port + "/api/smb/files/upload?path="
                + path + "&offset=" + offset)).POST(HttpRequest.BodyPublishers.ofString(content))).body();
    }

    @Test
    void connect() throws Exception {
        String body = call("connect", "");
        assertTrue(body.contains("\"success\":true"), body);
        assertTrue(body.contains("totalSpace"), body);
    }

    @Test
    void createFolderMakesEachLevel() throws Exception {
        // The Java literal gives JSON "a\\b", which decodes to a\b; the metadata check below finds
        // a/b, so the backslash acts as a separator and every missing level is created.
        String body = call("create_folder", "{\"path\":\"" + DIR + "/made/a\\\\b\"}");
        assertTrue(body.contains("\"success\":true") && body.contains("\"kind\":\"directory\""), body);
        assertTrue(call("metadata", "{\"path\":\"" + DIR + "/made/a/b\"}").contains("\"kind\":\"directory\""));
    }

    @Test
    void uploadOverlaysAtOffset() throws Exception {
        call("create_folder", "{\"path\":\"" + DIR + "/up\"}");
        assertTrue(upload(DIR + "/up/f.txt", 0, "hello world").contains("\"writtenLength\":11"));
        // Writing 6 bytes at offset 6 overwrites "world" (5 bytes) and adds one more, so the
        // 11-byte file becomes 6 + 6 = 12 bytes.
        String body = upload(DIR + "/up/f.txt", 6, "SMB!!!");
        assertTrue(body.contains("\"offset\":6") && body.contains("\"writtenLength\":6"), body);
        assertTrue(call("metadata", "{\"path\":\"" + DIR + "/up/f.txt\"}").contains("\"size\":12"));
    }

    @Test
    void downloadReadsAPart() throws Exception {
        call("create_folder", "{\"path\":\"" + DIR + "/down\"}");
        upload(DIR + "/down/f.txt", 0, "0123456789");
        // Offset 3 with length 4 gives "3456"; offset 7 with length 100 stops at the end of the
        // file and gives only "789".
        assertEquals("3456", call("download", "{\"path\":\"" + DIR + "/down/f.txt\",\"offset\":3,\"length\":4}"));
        assertEquals("789", call("download", "{\"path\":\"" + DIR + "/down/f.txt\",\"offset\":7,\"length\":100}"));
        // An offset of 3000000000 is past the int range, so the offset has to travel as a long on
        // both upload and download.
        upload(DIR + "/down/big.txt", 3_000_000_000L, "far");
        assertEquals("far", call("download", "{\"path\":\"" + DIR + "/down/big.txt\",\"offset\":3000000000,\"length\":3}"));
    }

    @Test
    void listGivesNamesSizesAndAttributes() throws Exception {
        call("create_folder", "{\"path\":\"" + DIR + "/list/sub\"}");
        upload(DIR + "/list/f.txt", 0, "abc");
        String body = call("list", "{\"path\":\"" + DIR + "/list\"}");
        // The size must follow right after the name in each entry.
        assertTrue(body.contains("{\"name\":\"f.txt\",\"size\":3,"), body);
        assertTrue(body.contains("\"name\":\"sub\"") && body.contains("DIRECTORY"), body);
    }

    @Test
    void metadataOfAFile() throws Exception {
        call("create_folder", "{\"path\":\"" + DIR + "/meta\"}");
        upload(DIR + "/meta/f.txt", 0, "12345");
        String body = call("metadata", "{\"path\":\"" + DIR + "/meta/f.txt\"}");
        assertTrue(body.contains("\"kind\":\"file\",\"size\":5") && body.contains("\"creation\""), body);
    }

    @Test
    void deleteKeepsAFullFolderUnlessRecursive() throws Exception {
        call("create_folder", "{\"path\":\"" + DIR + "/del\"}");
        upload(DIR + "/del/f.txt", 0, "x");
        // Without recursive, deleting a non-empty folder fails and the SMB status shows up in the
        // body.
        assertTrue(call("delete", "{\"path\":\"" + DIR + "/del\"}").contains("STATUS_DIRECTORY_NOT_EMPTY"));
        assertTrue(call("delete", "{\"path\":\"" + DIR + "/del\",\"recursive\":true}").contains("\"success\":true"));
        assertTrue(call("metadata", "{\"path\":\"" + DIR + "/del\"}").contains("File system entry not found at: " + DIR + "/del"));
    }

    @Test
    void errorsComeBackAsJsonWithStatus200() throws Exception {
        // Length 0 is rejected by validation before any file is touched.
        assertTrue(call("download", "{\"path\":\"f\",\"offset\":0,\"length\":0}").contains("length: must be greater than 0"));
        assertTrue(call("download", "{\"path\":\"" + DIR + "/none.txt\",\"offset\":0,\"length\":4}").contains("\"success\":false"));
        assertTrue(call("list", "{\"path\":\" \"}").contains("path: 'path' should be not blank"));
        assertTrue(call("delete", "{\"path\":\"nope.txt\"}").contains("because it does not exist"));
        HttpResponse<String> wrong = agent.post("/api/smb/wrong/connect", "");
        assertEquals(200, wrong.statusCode(), wrong.body());
        // The "wrong" profile reaches the server but its logon fails, and the status still comes
        // back as JSON with HTTP 200.
        assertTrue(wrong.body().contains("\"success\":false") && wrong.body().contains("STATUS_LOGON_FAILURE"), wrong.body());
    }
}
