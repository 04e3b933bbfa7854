/*
 * Builds a certificate request from configuration alone, with no prompts, and sends it through the
 * inherited execute. Exactly one of pem and code must be present. pem renews an existing
 * certificate with a refresh request and requires a key as well. code activates with a parsed
 * token and either loads the given key or generates a new RSA pair. Both paths end with the same
 * output-directory and force handling.
 */
package com.zenrelor.agent.pki;

import com.zenrelor.agent.ApplicationConfigurationException;
import com.zenrelor.agent.ApplicationRuntimeException;
import com.zenrelor.agent.Config;
import com.zenrelor.agent.jwt.JwsAccessor;
import com.zenrelor.agent.net.AgentSSLContext;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.spec.RSAKeyGenParameterSpec;

class ActivatorUnattended extends ActivatorCommon {
    public static void execute(Config config) throws Exception {
        // Both option checks run before any file or token is read, so a bad mix of options fails
        // before anything else happens.
        if (config.containsProperty("pem") && config.containsProperty("code")) {
            throw new ApplicationConfigurationException(
                    "Either --pem or --code option must be specified; these options are mutually exclusive");
        }
        if (!config.containsProperty("pem") && !config.containsProperty("code")) {
            throw new ApplicationConfigurationException("One of --pem or --code option must be specified");
        }

        CertificateRequest request;
        if (config.containsProperty("pem")) {
            //
            // Parse previously issued certificate
            //
            var builder = RefreshRequest.builder();
            try {
                // The pem value goes to the certificate loader, and any failure is reported as a
                // configuration error that carries only the original message.
                builder.setCertificate(
                        AgentSSLContext.loadAgentCertificate(
                                config.getProperty("pem")));
            } catch (Exception e) {
                throw new ApplicationConfigurationException(e.getMessage());
            }

            //
            // Set hostname/IP of gateway agent server if needed.
            //
            config.enrich(builder.getCertificate());

            //
            // Load specified agent key
            //
            if (!config.containsProperty("key")) {
                // A refresh has no key-generation fallback, so a missing key option stops here.
                throw new ApplicationConfigurationException("If --pem option is specified, --key must also be set");
            }
            try {
                // The public key is derived from the loaded private key, which must be an RSA key
                // with CRT fields.
                builder.setKeys(PKI.generateKeyPair(AgentSSLContext.loadAgentKey(config.getProperty("key"))));
            } catch (Exception e) {
                throw new ApplicationRuntimeException("Failed to load existing agent private key: " + e.getMessage(),
                        e);
            }

            request = builder.build();
        } else {
            //
            // Parse activation code.
            //
            ActivationRequest.ActivationRequestBuilder builder;
            try {
                builder = ActivationRequest.builder()
                        .setJws(JwsAccessor.parse(config.getProperty("code")));
            } catch (Exception e) {
                //
                // Invalid activation code format. No further processing is needed.
                //
                throw new ApplicationConfigurationException("Failed to parse activation token", e);
            }

            //
            // Set hostname/IP of gateway agent server if needed.
            //
            config.enrich(builder.getJws());

            //
            // Use or generate keys
            //
            if (config.containsProperty("key")) {
                // A supplied key takes precedence; without one, a fresh 2048-bit RSA pair with
                // exponent 65537 is generated.
                try {
                    builder.setKeys(PKI.generateKeyPair(AgentSSLContext.loadAgentKey(config.getProperty("key"))));
                } catch (Exception e) {
                    throw new ApplicationRuntimeException("Failed to load existing agent private key: "
                            + e.getMessage(), e);
                }
            } else {
                try {
                    var param = new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4);
                    builder.setKeys(PKI.generateKeyPair(param));
                } catch (Exception e) {
                    throw new ApplicationConfigurationException("Failed to generate new agent private key: "
                            + e.getMessage());
                }
            }

            request = builder.build();
        }

        // Output goes to out-dir, or to conf when it is unset, and the presence of the force
        // property alone sets the flag passed on.
        Path outdir = Paths.get(config.getProperty("out-dir", "conf"));
        execute(createGatewayClient(config), request, outdir, config.containsProperty("force"));
    }
}
