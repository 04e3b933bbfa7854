/*
 * Starts an Apache FtpServer with a plain listener and an explicit-TLS listener, then an agent
 * process whose three ftp profiles point at them, and drives the /api/ftp jobs over HTTP. keytool
 * creates the TLS key pair and its PEM certificate during setup. The server, the agent and the
 * root directory are static and shared by every test, so each test uses its own file names. Tests
 * seed files by writing straight into root, which is the FTP user's home, and check results by
 * reading it back. start() builds everything once and stop() tears it down.
 */
package com.zenrelor.agent.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelor.agent.AgentProcess;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * The /api/ftp/{profile} jobs against Apache FtpServer on 127.0.0.1: a plain listener and an explicit
 * FTPS one, whose keystore keytool makes here.
 */
class FtpJobsTest {
    /**
     * Home directory of ftpuser, so a job path such as /meta/a.txt maps to root/meta/a.txt on
     * disk.
     */
    private static Path root;
    private static FtpServer server;
    private static AgentProcess agent;

    @BeforeAll
    static void start() throws Exception {
        root = Files.createTempDirectory("ftproot");
        Path tls = Files.createTempDirectory("ftptls");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        // The SAN entry makes the certificate match the loopback IP the agent connects to, not
        // only the CN name; the PKCS12 store it writes is what the SSL configuration below loads.
        exec(tls, keytool, "-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=IP:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", "ks.p12", "-storepass", "secret", "-keypass", "secret");
        // Exports the same certificate as PEM; the tls profile names this file as its ssl cert.
        exec(tls, keytool, "-exportcert", "-rfc", "-alias", "ftp", "-keystore", "ks.p12", "-storepass", "secret", "-file", "ftp.pem");

        // FtpServer logs every command at info.
        ((Logger) LoggerFactory.getLogger("org.apache.ftpserver")).setLevel(Level.WARN);
        FtpServerFactory factory = new FtpServerFactory();
        // Both ports are chosen before either listener binds, so each listener and its profile get
        // their own port.
        int plainPort = AgentProcess.freePort();
        int tlsPort = AgentProcess.freePort();
        // A null SSL factory gives the plain listener; the same helper builds the TLS one below.
        factory.addListener("default", listener(plainPort, null).createListener());
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(tls.resolve("ks.p12").toFile());
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("secret");
        factory.addListener("tls", listener(tlsPort, ssl).createListener());
        // One user manager serves both listeners, so the same ftpuser login works on the plain and
        // the TLS port.
        var users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("ftpuser");
        user.setPassword("ftppass");
        user.setHomeDirectory(root.toString());
        // Without WritePermission the server refuses STOR, DELE and RNFR/RNTO, and the upload,
        // delete and move tests would fail.
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();

        // Shared profile lines, indented four spaces to sit under each profile key. plain and tls
        // differ only in port and ssl.cert; wrong reuses the plain port with a bad password, so
        // its connect gets the 530 checked in errorsAnswerJsonWithStatus200.
        String login = "    host: 127.0.0.1\n    user: ftpuser\n";
        agent = AgentProcess.start("ftp:\n  plain:\n" + login + "    port: " + plainPort + "\n    password: ftppass\n"
                + "  tls:\n" + login + "    port: " + tlsPort + "\n    password: ftppass\n"
                + "    ssl:\n      cert: " + tls.resolve("ftp.pem") + "\n"
                + "  wrong:\n" + login + "    port: " + plainPort + "\n    password: bad\n");
    }

    /**
     * Binds to loopback and sets loopback as the passive address, so the data connections the
     * server announces in PASV replies lead back to the same interface.
     */
    private static ListenerFactory listener(int port, SslConfigurationFactory ssl) {
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        if (ssl != null) {
            listener.setSslConfiguration(ssl.createSslConfiguration());
        }
        return listener;
    }

    /**
     * Runs a command in dir with stderr merged into stdout. It reads all output before waitFor so
     * a full pipe cannot stall the process. A non-zero exit fails setup with that output as the
     * message.
     */
    private static void exec(Path dir, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), output);
    }

    @AfterAll
    static void stop() {
        // Null checks let stop() shut down whatever did start when start() failed partway.
        if (agent != null) {
            agent.close();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Job errors still answer 200 with a JSON body, so this asserts 200 for every call that goes
     * through it; download is checked with agent.get directly because its errors answer 500.
     */
    private static String get(String profile, String job) throws Exception {
        HttpResponse<String> response = agent.get("/api/ftp/" + profile + "/" + job);
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /**
     * Built by hand to send the body as raw octet-stream bytes, which is how upload chunks travel.
     */
    private static String post(String profile, String job, String body) throws Exception {
        HttpResponse<String> response = agent.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + agent.port
                + "/api/ftp/" + profile + "/" + job)).header("Content-Type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /**
     * Creates parent directories so nested names such as meta/a.txt work, and returns the path so
     * a test can check it afterwards.
     */
    private static Path file(String name, String content) throws Exception {
        Path path = root.resolve(name);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, content);
    }

    @Test
    void connect() throws Exception {
        assertEquals("{\"success\":true,\"payload\":null}", get("plain", "connect"));
    }

    @Test
    void metadata() throws Exception {
        // "hello world" is 11 bytes, the size the metadata must report.
        file("meta/a.txt", "hello world");
        String body = get("plain", "metadata?path=/meta/a.txt");
        assertTrue(body.contains("\"name\":\"a.txt\"") && body.contains("\"size\":11") && body.contains("\"directory\":false"), body);
        assertFalse(body.contains("\"mtime\":null"), body);
    }

    @Test
    void size() throws Exception {
        file("size.txt", "12345");
        assertEquals("{\"success\":true,\"payload\":5}", get("plain", "size?path=/size.txt"));
    }

    @Test
    void list() throws Exception {
        file("list/f.txt", "abc");
        Files.createDirectories(root.resolve("list/sub"));
        String body = get("plain", "list?path=/list");
        assertTrue(body.contains("\"name\":\"f.txt\",\"size\":3"), body);
        // Only the sub directory's entry starts with "drwx", so this checks that listings carry
        // permission strings.
        assertTrue(body.contains("\"permissions\":\"drwx"), body);
        assertTrue(body.contains("\"name\":\"sub\"") && body.contains("\"directory\":true"), body);
    }

    @Test
    void downloadPart() throws Exception {
        file("down.txt", "hello world, again");
        // From "hello world, again", offset 6 with length 5 covers bytes 6 to 10, which are
        // "world"; the body is the raw bytes, not JSON.
        HttpResponse<String> response = agent.get("/api/ftp/plain/download?path=/down.txt&offset=6&length=5");
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("world", response.body());
    }

    @Test
    void deleteFile() throws Exception {
        Path path = file("gone.txt", "x");
        assertTrue(post("plain", "delete_file?path=/gone.txt", "").contains("\"success\":true"));
        assertFalse(Files.exists(path));
    }

    @Test
    void move() throws Exception {
        file("from.txt", "moved");
        assertTrue(post("plain", "move?from=/from.txt&to=/to.txt", "").contains("\"success\":true"));
        assertEquals("moved", Files.readString(root.resolve("to.txt")));
    }

    @Test
    void uploadParts() throws Exception {
        // "first " is 6 bytes, so the second chunk at offset 6 continues right after it and the
        // file reads "first second".
        assertTrue(post("plain", "upload?path=/up.txt&offset=0", "first ").contains("\"success\":true"));
        assertTrue(post("plain", "upload?path=/up.txt&offset=6", "second").contains("\"success\":true"));
        assertEquals("first second", Files.readString(root.resolve("up.txt")));
    }

    @Test
    void ftpsUploadListDownload() throws Exception {
        assertTrue(post("tls", "upload?path=/tls.txt&offset=0", "over tls").contains("\"success\":true"));
        assertTrue(get("tls", "list?path=/").contains("\"name\":\"tls.txt\""));
        // "over tls" from offset 5 is "tls"; a length of -1 reads to the end of the file.
        assertEquals("tls", agent.get("/api/ftp/tls/download?path=/tls.txt&offset=5&length=-1").body());
    }

    @Test
    void errorsAnswerJsonWithStatus200() throws Exception {
        String login = get("wrong", "connect");
        // 530 is the FTP "not logged in" reply to the wrong profile's bad password.
        assertTrue(login.contains("\"success\":false") && login.contains("530"), login);
        String missing = get("plain", "metadata?path=/nothing.txt");
        assertTrue(missing.contains("\"success\":false"), missing);
        HttpResponse<String> download = agent.get("/api/ftp/plain/download?path=/nothing.txt&offset=0&length=1");
        // Download is the one job here whose failure answers 500, still with a JSON body.
        assertEquals(500, download.statusCode());
        assertTrue(download.body().contains("\"success\":false"), download.body());
    }
}
