/*
 * Starts a fresh agent per test, with a home folder built from a YAML snippet, and checks each
 * config feature by listing a files profile whose base comes from that feature. The encryptor run
 * produces an encrypted value that is pasted into config.yml. The reload test rewrites config.yml
 * under a running agent. The AWS test points the agent at a SecretsManagerStandIn through an
 * environment variable. The extension test compiles a controller at run time and packs it into a
 * jar on the configured classpath.
 */
package com.zenrelor.agent.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelor.agent.AgentProcess;
import com.zenrelor.stub.aws.SecretsManagerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/**
 * Config jobs: encrypted values, ${ENV} values, reload on file change, faulty profiles, the AWS
 * secrets provider and extension endpoints.
 */
class ConfigTest {

    /**
     * Lists the root of a profile and returns the raw body, whether it holds a listing or an error
     * text.
     */
    private static String listFiles(AgentProcess agent, String profile) throws Exception {
        return agent.post("/api/files/" + profile + "/list", "{\"path\":\"/\"}").body();
    }

    @Test
    void encryptedAndEnvironmentValuesAreResolved() throws Exception {
        Path home = AgentProcess.home("");
        // The encryptor reads two lines from standard input, both given the home path here. Its
        // output has to contain a value of the form {encrypted: '...'}, which the pattern below
        // picks out whole.
        var encryptor = AgentProcess.run(home, home + "\n" + home + "\n", "--encryptor");
        var matcher = Pattern.compile("\\{encrypted: '[^']+'}").matcher(encryptor.output());
        assertTrue(matcher.find(), encryptor.output());
        Files.writeString(home.resolve("conf/config.yml"), "files:\n"
                + "  sealed:\n    base: " + matcher.group() + "\n"
                + "  env:\n    base: ${ZENRELOR_AGENT_HOME}/conf\n");
        try (var agent = AgentProcess.start(home)) {
            // The sealed profile lists openssl.log and the ${ZENRELOR_AGENT_HOME}/conf profile
            // lists cert.pem, which shows both values were resolved to real folders.
            assertTrue(listFiles(agent, "sealed").contains("\"name\":\"openssl.log\""));
            assertTrue(listFiles(agent, "env").contains("\"name\":\"cert.pem\""));
        }
    }

    @Test
    void editedConfigReloadsProfiles() throws Exception {
        // A profile without a base is faulty, and its listing reports the missing mount point
        // instead of making the agent fail.
        try (var agent = AgentProcess.start("files:\n  faulty:\n    nothing: 1\n")) {
            assertTrue(listFiles(agent, "faulty").contains("Faulty files profile [faulty]: No mount point defined"));
            Files.writeString(agent.home.resolve("conf/config.yml"), "files:\n  added:\n    base: " + agent.home + "\n");
            String body = "";
            // Polls up to 50 times at 200 ms, about ten seconds, for the agent to pick up the
            // edited file. The loop stops as soon as the new profile lists agent.log.
            for (int i = 0; i < 50 && !body.contains("agent.log"); i++) {
                Thread.sleep(200);
                body = listFiles(agent, "added");
            }
            assertTrue(body.contains("\"name\":\"agent.log\""), body);
            // The reload replaces the whole profile set, so the faulty profile, which the new file
            // no longer names, is now missing.
            assertTrue(listFiles(agent, "faulty").contains("Missing files profile [faulty]"));
        }
    }

    @Test
    void awsSecretsProviderResolvesSecrets() throws Exception {
        // Port 0 lets the server take any free port, which is read back through port().
        try (var secrets = new SecretsManagerStandIn(0)) {
            Path home = AgentProcess.home("secrets:\n  provider: aws\n  region: us-east-1\n  accessKeyId: id\n  secretAccessKey: key\n"
                    + "files:\n  stored:\n    base: {secret: files-base}\n");
            // The secret is stored only after the home folder exists, since its value is the home
            // path that the stored profile then lists.
            secrets.put("files-base", home.toString());
            // The AWS SDK reads AWS_ENDPOINT_URL_SECRETS_MANAGER as the endpoint override for that
            // service, so the secret lookup goes to the local server.
            try (var agent = AgentProcess.start(home, Map.of("AWS_ENDPOINT_URL_SECRETS_MANAGER", "http://127.0.0.1:" + secrets.port()))) {
                String body = listFiles(agent, "stored");
                assertTrue(body.contains("\"name\":\"openssl.log\""), body);
            }
        }
    }

    @Test
    void extensionControllerIsServedWithItsConfig() throws Exception {
        Path home = AgentProcess.home("server:\n  classpath: [ext]\n"
                + "extensions:\n  greet:\n    controller: example.GreetingController\n    greeting: Hello\n");
        Path classes = Files.createDirectories(home.resolve("classes"));
        var source = Path.of(getClass().getResource("/extension/GreetingController.java").toURI());
        // Compiles the controller source from the test resources against the test classpath; run
        // returns 0 on success.
        int compiled = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", classes.toString(), source.toString());
        assertEquals(0, compiled);
        Files.createDirectories(home.resolve("ext"));
        try (var jar = new JarOutputStream(Files.newOutputStream(home.resolve("ext/greeting.jar")))) {
            // The jar goes under ext, the folder that server.classpath names. Its entry name uses
            // '/' as jar entries require, while the class file is read from classes with the
            // platform's separator.
            for (String name : List.of("example/GreetingController.class")) {
                jar.putNextEntry(new JarEntry(name));
                jar.write(Files.readAllBytes(classes.resolve(name.replace('/', File.separatorChar))));
            }
        }
        try (var agent = AgentProcess.start(home)) {
            // The extension named greet is served under /ext/greet, and the greeting value from
            // its own config block reaches the controller, giving "Hello, Ann".
            var response = agent.get("/ext/greet/hello?name=Ann");
            assertEquals(200, response.statusCode(), response.body());
            assertEquals("{\"message\":\"Hello, Ann\"}", response.body());
        }
    }
}
