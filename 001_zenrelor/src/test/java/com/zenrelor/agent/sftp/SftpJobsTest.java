package com.zenrelor.agent.sftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelor.agent.AgentProcess;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Base64;
import java.util.List;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The /api/sftp/{profile} jobs against Apache MINA SSHD on 127.0.0.1, with password and private-key
 * logins and host_key checking.
 */
class SftpJobsTest {
    private static Path root;
    private static SshServer server;
    private static AgentProcess agent;

    @BeforeAll
    static void start() throws Exception {
        root = Files.createTempDirectory("sftproot");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair clientKey = generator.generateKeyPair();
        SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider();
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(AgentProcess.freePort());
        server.setKeyPairProvider(hostKeys);
        server.setPasswordAuthenticator((user, password, session) -> "sftpuser".equals(user) && "sftppass".equals(password));
        server.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(key, clientKey.getPublic()));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();

        String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(clientKey.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        String login = "    host: 127.0.0.1\n    port: " + server.getPort() + "\n    user: sftpuser\n";
        agent = AgentProcess.start("sftp:\n  pw:\n" + login + "    password: sftppass\n"
                + "    host_key: " + blob(hostKeys.loadKeys(null).iterator().next().getPublic()) + "\n"
                + "  key:\n" + login + "    private_key: |\n      " + pem.replace("\n", "\n      ").stripTrailing() + "\n"
                + "  otherhost:\n" + login + "    password: sftppass\n"
                + "    host_key: " + blob(generator.generateKeyPair().getPublic()) + "\n");
    }

    /** The base64 key blob, as in a known_hosts line. */
    private static String blob(PublicKey key) {
        return PublicKeyEntry.toString(key).split(" ")[1];
    }

    @AfterAll
    static void stop() throws Exception {
        if (agent != null) {
            agent.close();
        }
        if (server != null) {
            server.stop();
        }
    }

    private static HttpResponse<String> get(String profile, String job) throws Exception {
        return agent.get("/api/sftp/" + profile + "/" + job);
    }

    private static HttpResponse<String> post(String job, String body) throws Exception {
        return agent.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + agent.port + "/api/sftp/pw/" + job))
                .header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    private static Path file(String name, String content) throws Exception {
        Path path = root.resolve(name);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, content);
    }

    @Test
    void connectWithPasswordAndHostKey() throws Exception {
        assertEquals(200, get("pw", "connect").statusCode());
    }

    @Test
    void connectWithPrivateKey() throws Exception {
        HttpResponse<String> response = get("key", "connect");
        assertEquals(200, response.statusCode(), response.body());
    }

    @Test
    void otherHostKeyIsRejected() throws Exception {
        HttpResponse<String> response = get("otherhost", "connect");
        assertEquals(500, response.statusCode());
        assertTrue(response.body().contains("HostKey"), response.body());
    }

    @Test
    void metadata() throws Exception {
        file("meta/a.txt", "hello world");
        String body = get("pw", "metadata?path=/meta/a.txt").body();
        assertTrue(body.contains("\"name\":\"a.txt\",\"path\":\"/meta/a.txt\",\"size\":11"), body);
        assertTrue(body.contains("\"regular\":true"), body);
        HttpResponse<String> missing = get("pw", "metadata?path=/meta/none.txt");
        assertEquals(404, missing.statusCode(), missing.body());
    }

    @Test
    void listRecursively() throws Exception {
        file("tree/sub/deep.txt", "abc");
        String flat = get("pw", "list?path=/tree").body();
        assertTrue(flat.contains("\"path\":\"/tree/sub\"") && !flat.contains("deep.txt"), flat);
        String all = get("pw", "list?path=/tree&recursive=true").body();
        assertTrue(all.startsWith("{\"entries\":[") && all.contains("\"path\":\"/tree/sub/deep.txt\",\"size\":3"), all);
        assertFalse(all.contains("\"name\":\".\""), all);
    }

    @Test
    void downloadPart() throws Exception {
        file("down.txt", "hello world, again");
        HttpResponse<String> response = get("pw", "download?path=/down.txt&offset=6&length=5");
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("world", response.body());
    }

    @Test
    void createFolder() throws Exception {
        assertEquals(200, post("create_folder?path=/made", "").statusCode());
        assertTrue(Files.isDirectory(root.resolve("made")));
    }

    @Test
    void deleteFile() throws Exception {
        Path path = file("gone.txt", "x");
        assertEquals(200, post("delete_file?path=/gone.txt", "").statusCode());
        assertFalse(Files.exists(path));
    }

    @Test
    void deleteFolder() throws Exception {
        Files.createDirectories(root.resolve("empty"));
        assertEquals(200, post("delete_folder?path=/empty", "").statusCode());
        assertFalse(Files.exists(root.resolve("empty")));
    }

    @Test
    void move() throws Exception {
        file("from.txt", "moved");
        assertEquals(200, post("move?from=/from.txt&to=/to.txt", "").statusCode());
        assertEquals("moved", Files.readString(root.resolve("to.txt")));
    }

    @Test
    void uploadParts() throws Exception {
        assertEquals(200, post("upload?path=/up.txt&offset=0", "first ").statusCode());
        assertEquals(200, post("upload?path=/up.txt&offset=6", "second").statusCode());
        assertEquals("first second", Files.readString(root.resolve("up.txt")));
    }
}
