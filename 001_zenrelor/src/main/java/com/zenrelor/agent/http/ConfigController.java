/*
 * Receives an encrypted configuration through POST /config, decrypts it with the agent's client
 * private key, optionally logs a redacted copy at trace level, and hands it to ServerConfig to
 * reload. Any failure along the way comes back in the JSON body as success false with the message
 * and stack trace, rather than as an error status. stripSensitiveProperties is static and used
 * only for logging; the unredacted bytes are what get applied.
 */
package com.zenrelor.agent.http;

import com.zenrelor.agent.config.ServerConfig;
import com.zenrelor.agent.net.AgentSSLContext;
import com.zenrelor.agent.pki.BulkEncryption;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/config", produces = MediaType.APPLICATION_JSON_VALUE)
class ConfigController {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigController.class);

    private final ServerConfig serverConfig;
    private final AgentSSLContext sslContext;

    ConfigController(ServerConfig serverConfig, AgentSSLContext sslContext) {
        this.serverConfig = serverConfig;
        this.sslContext = sslContext;
    }

    @RequestMapping(path = "", method = RequestMethod.POST)
    Map<String, Object> reload(@RequestBody byte[] content) {
        try {

            // The body is read as UTF-8 text before decryption and the decrypted text is encoded
            // back to UTF-8 bytes.
            byte[] decrypted = decrypt(content);
            // Checking the level first skips decoding and regex redaction unless trace logging is
            // on.
            if (LOG.isTraceEnabled()) {
                logDecryptedConfig(decrypted);
            }

            String warning = serverConfig.reloadFromCloud(new ByteArrayResource(decrypted));
            // A non-null warning from reload is passed back alongside success true.
            return warning == null
                    ? Map.of("success", true)
                    : Map.of("success", true, "warning", warning);

        } catch (Exception e) {
            LOG.error("Error applying configuration", e);
            // Map.of rejects null values, so a missing exception message is replaced with an empty
            // string.
            return Map.of(
                    "success",
                    false,
                    "error",
                    Objects.toString(e.getMessage(), ""),
                    "stacktrace",
                    ExceptionUtils.getStackTrace(e));
        }
    }

    private byte[] decrypt(byte[] content) {
        String encrypted = new String(content, StandardCharsets.UTF_8);
        // Uses the same private key the SSL context holds as the client key.
        PrivateKey pk = sslContext.getClientKey();
        String decrypted = BulkEncryption.decrypt(pk, encrypted);
        return decrypted.getBytes(StandardCharsets.UTF_8);
    }

    private void logDecryptedConfig(byte[] bytes) {
        String yaml = new String(bytes, StandardCharsets.UTF_8);
        String redacted = stripSensitiveProperties(yaml);
        LOG.trace(
                """
                New config has arrived:
                -----BEGIN CONFIG-----
                {}
                -----END CONFIG-----""",
                redacted);
    }

    /**
     * Applies three passes in order: multi-line PEM private-key blocks, matched lazily so each
     * block stops at its first END line; password="..." in connection strings; and single-line
     * keys such as password, secret, token, apiKey or access_token. Example: "access_token:
     * abc123" becomes "access_token: [REDACTED]".
     */
    static String stripSensitiveProperties(String yaml) {
        // The purpose of this method is to strip out sensitive properties. Simply removing lines
        // containing 'password' won't work because multi-line properties like PEM certificates
        // can be very sensitive but wouldn't be caught by such simple filtering.

        return yaml
                // redact Private keys
                .replaceAll(
                        "(?ms)-----BEGIN.+?PRIVATE KEY-----.+?-----END.+?PRIVATE KEY-----",
                        "[REDACTED]")
                // redact passwords in ODBC connection strings
                .replaceAll("\\bpassword=\".+?\"", "password=\"[REDACTED]\"")
                // redact common secret properties
                .replaceAll(
                        "\\b(password|secret|token|(?:secret|api|access)(?:_?[Kk]ey|_?[Tt]oken|)): [^\\n]+",
                        "$1: [REDACTED]");
    }
}
