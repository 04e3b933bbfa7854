/*
 * Runs the agent as a child JVM for end-to-end tests. home builds the working folder, run executes
 * a short-lived command and collects its output, and start or startGateway launch a long-running
 * agent, poll until it answers and return a handle. The handle keeps the ports and process, offers
 * HTTP helpers for the connector and management ports, and stops the process in close, so tests
 * hold it in try-with-resources.
 */
package com.zenrelor.agent;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs {@code Main} in its own JVM, as users start it, from a folder holding
 * conf/config.yml and a self-made client certificate (conf/cert.pem, conf/cert.key).
 */
public final class AgentProcess implements AutoCloseable {
    /**
     * One HttpClient shared by all instances; each request built in send gets its own 60-second
     * timeout.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    public final Path home;
    public final int port;
    public final int mgmtPort;
    private final Process process;

    private AgentProcess(Path home, int port, int mgmtPort, Process process) {
        this.home = home;
        this.port = port;
        this.mgmtPort = mgmtPort;
        this.process = process;
    }

    /** A folder with conf/config.yml and a client certificate and key made by openssl. */
    public static Path home(String configYaml) throws Exception {
        Path home = Files.createTempDirectory("agent");
        Files.createDirectories(home.resolve("conf"));
        Files.writeString(home.resolve("conf/config.yml"), configYaml);
        // Needs openssl on the PATH. The key and certificate paths are relative because openssl
        // runs inside home, and -nodes leaves the key unencrypted so no passphrase is needed to
        // read it.
        Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                "-subj", "/CN=test-agent", "-keyout", "conf/cert.key", "-out", "conf/cert.pem")
                .directory(home.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("openssl.log").toFile()).start();
        // openssl's combined output goes to openssl.log, which is quoted in the exception when
        // openssl exits with a non-zero status.
        if (openssl.waitFor() != 0) {
            throw new IllegalStateException("openssl failed: " + Files.readString(home.resolve("openssl.log")));
        }
        return home;
    }

    /** Runs Main with the given arguments in the folder and waits for it to end. */
    public static Result run(Path home, String stdin, String... args) throws Exception {
        Process p = java(home, List.of(args)).start();
        if (stdin != null) {
            // stdin is encoded in the platform default charset. The stream is closed even when
            // stdin is null, so a child reading input sees end of file instead of waiting.
            p.getOutputStream().write(stdin.getBytes());
        }
        p.getOutputStream().close();
        // All output is read before waitFor, so a child writing more than the pipe holds cannot
        // block forever waiting for a reader.
        String output = new String(p.getInputStream().readAllBytes());
        return new Result(p.waitFor(), output);
    }

    /** Starts the agent in connector mode and waits until /agent/ping answers. */
    public static AgentProcess start(String configYaml, String... extraArgs) throws Exception {
        return start(home(configYaml), extraArgs);
    }

    public static AgentProcess start(Path home, String... extraArgs) throws Exception {
        return start(home, Map.of(), extraArgs);
    }

    /** As start(home, args), with extra environment variables for the agent. */
    public static AgentProcess start(Path home, Map<String, String> env, String... extraArgs) throws Exception {
        int port = freePort();
        int mgmtPort = freePort();
        // The same conf/cert.pem is passed to both --pem and --cert, and both listeners bind to
        // loopback on the chosen ports. Extra arguments come after these defaults.
        List<String> args = new ArrayList<>(List.of("--conf", "conf/config.yml", "--pem", "conf/cert.pem", "--key", "conf/cert.key",
                "--cert", "conf/cert.pem", "--connector-listen", "127.0.0.1:" + port, "--mgmt-listen", "127.0.0.1:" + mgmtPort,
                "--log-cloud-off"));
        args.addAll(List.of(extraArgs));
        ProcessBuilder builder = java(home, args).redirectOutput(home.resolve("agent.log").toFile());
        // env is applied after java() sets ZENRELOR_AGENT_HOME, so a test can override that
        // variable too.
        builder.environment().putAll(env);
        Process process = builder.start();
        AgentProcess agent = new AgentProcess(home, port, mgmtPort, process);
        // Polls every 200 ms for up to 60 seconds. A dead process fails at once with its log, an
        // IOException means the listener is not up yet, and any status other than 200 also
        // retries.
        long deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (System.nanoTime() < deadline) {
            if (!process.isAlive()) {
                throw new IllegalStateException("Agent exited: " + agent.log());
            }
            try {
                if (agent.get("/agent/ping").statusCode() == 200) {
                    return agent;
                }
            } catch (IOException e) {
                // not listening yet
            }
            Thread.sleep(200);
        }
        // On timeout the process is stopped before throwing, so a failed start leaves no agent
        // running.
        agent.close();
        throw new IllegalStateException("Agent did not start: " + agent.log());
    }

    /**
     * Starts the agent in gateway mode against a gateway on localhost:gatewayPort whose CA is caPem, and waits
     * until the management readiness (which holds the connected agents) is UP. There is no connector port.
     */
    public static AgentProcess startGateway(Path home, int gatewayPort, Path caPem, String... extraArgs) throws Exception {
        return startGateway(home, gatewayPort, caPem, false, extraArgs);
    }

    /** As above; with cloudTelemetry the agent ships its logs and metrics to the gateway (no --log-cloud-off). */
    public static AgentProcess startGateway(Path home, int gatewayPort, Path caPem, boolean cloudTelemetry, String... extraArgs)
            throws Exception {
        int mgmtPort = freePort();
        // Here --cert gets the gateway's CA file rather than the client certificate, and no
        // connector listener is requested.
        List<String> args = new ArrayList<>(List.of("--conf", "conf/config.yml", "--pem", "conf/cert.pem", "--key", "conf/cert.key",
                "--cert", caPem.toString(), "--gateway", "localhost:" + gatewayPort, "--mgmt-listen", "127.0.0.1:" + mgmtPort));
        if (!cloudTelemetry) {
            args.add("--log-cloud-off");
        }
        args.addAll(List.of(extraArgs));
        Process process = java(home, args).redirectOutput(home.resolve("agent.log").toFile()).start();
        AgentProcess agent = new AgentProcess(home, -1, mgmtPort, process);
        long deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        // Unlike start, a process that dies simply ends the loop, and the failure is reported as
        // "did not connect" with its log.
        while (System.nanoTime() < deadline && process.isAlive()) {
            try {
                if (agent.getMgmt("/health/ready").statusCode() == 200) {
                    return agent;
                }
            } catch (IOException e) {
                // not listening yet
            }
            Thread.sleep(200);
        }
        agent.close();
        throw new IllegalStateException("Agent did not connect: " + agent.log());
    }

    private static ProcessBuilder java(Path home, List<String> args) {
        // Uses the same java binary and class path as the running tests, so the child runs the
        // classes under test. The working folder is home, so the relative conf paths resolve
        // there, and stderr is merged into stdout.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "com.zenrelor.agent.Main"));
        command.addAll(args);
        ProcessBuilder builder = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true);
        builder.environment().put("ZENRELOR_AGENT_HOME", home.toString());
        return builder;
    }

    /** Checks the condition every 200 ms until it holds or the time is up; tells which came first. */
    public static boolean await(Duration timeout, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the first sleep, so one that already holds returns at
        // once. If it turns true only during the last sleep, the loop ends and false is returned.
        for (long end = System.nanoTime() + timeout.toNanos(); System.nanoTime() < end; Thread.sleep(200)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the operating system pick an unused port; the socket closes on
        // return, so the agent can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public String log() throws IOException {
        File log = home.resolve("agent.log").toFile();
        // agent.log holds the agent's merged stdout and stderr; a missing file gives empty text
        // rather than an exception.
        return log.exists() ? Files.readString(log.toPath()) : "";
    }

    public HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).GET());
    }

    public HttpResponse<String> getMgmt(String path) throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + mgmtPort + path)).GET());
    }

    public HttpResponse<String> post(String path, String json) throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    public HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        return HTTP.send(request.timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public void close() {
        // destroy requests termination, and waiting for the exit lets a test check shutdown
        // effects, such as the removed PID file, right after close. An interrupt ends the wait and
        // is flagged on the thread again.
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public record Result(int exitCode, String output) {
    }
}
