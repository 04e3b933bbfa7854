/*
 * Runs the console dialogue that turns an activation code into a certificate request. It prompts
 * for the code, parses it, lets the user generate or load a private key, asks for an output
 * directory, and then hands everything to the inherited execute together with a gateway client.
 * Each prompt offers a default from the configuration, and an empty reply keeps that default. The
 * outer loop ends only once a request has been built. Parse and key failures end the dialogue with
 * an exception instead of prompting again.
 */
package com.zenrelor.agent.pki;

import com.zenrelor.agent.ApplicationConfigurationException;
import com.zenrelor.agent.ApplicationRuntimeException;
import com.zenrelor.agent.Config;
import com.zenrelor.agent.jwt.JwsAccessor;
import com.zenrelor.agent.net.AgentSSLContext;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Scanner;

class ActivatorInteractive extends ActivatorCommon {
    /**
     * Reads one line and strips surrounding whitespace, so a reply of ' 1 ' matches the menu
     * choice '1' and a reply of only spaces counts as empty.
     */
    private static String readln(Scanner scanner) throws IOException {
        String line = scanner.nextLine();
        if (line == null) {
            throw new IOException("EOF");
        }
        return line.trim();
    }

    public static void execute(Config config, PrintStream out, Scanner in) throws Exception {
        //
        // Ask for activation code.
        //
        CertificateRequest request = null;
        while (request == null) {
            // Read again on every pass, so the configured code stays the offered default each time
            // the prompt repeats.
            String code = config.getProperty("code");
            out.print("Please enter your activation code");
            if (code != null) {
                out.print(" (default is '");
                out.print(code);
                out.print("')");
            }
            out.println(":");

            out.print("> ");
            String line = readln(in);
            if (!"".equals(line)) {
                code = line;
            }

            // With no typed code and no configured default there is nothing to parse, so the loop
            // asks again.
            if(code == null) {
                continue;
            }

            out.println();
            //
            // Parse activation code.
            //
            ActivationRequest.ActivationRequestBuilder builder = ActivationRequest.builder();
            try {
                // A malformed token aborts the whole dialogue rather than looping back to the code
                // prompt.
                builder.setJws(JwsAccessor.parse(code));
            } catch(Exception e) {
                throw new ApplicationConfigurationException("Failed to parse activation token", e);
            }

            //
            // Set hostname/IP of gateway agent server if needed.
            //
            config.enrich(builder.getJws());

            //
            // Ask for keys generation
            //
            out.println("Select an option:");
            out.println("  1. Generate new private key (RSA 2048 bit by default)");
            out.println("  2. Use custom private key");
            // Any reply other than 1, 2, q or Q matches no case and leaves the keys unset, so this
            // menu repeats.
            while(builder.getKeys() == null) {
                out.print("Please enter 1|2 or 'q' key for exit: ");
                switch (readln(in)) {
                case "1":
                    //generate
                    try {
                        // F4 is the public exponent 65537, and the modulus is 2048 bits, as the
                        // menu text says.
                        var param = new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4);
                        builder.setKeys(PKI.generateKeyPair(param));
                    } catch(Exception e) {
                        throw new ApplicationRuntimeException("Failed to generate new agent private key: " + e.getMessage(), e);
                    }
                    out.println("Private key was generated successfully!");
                    break;
                case "2":
                    //use custom
                    String path = config.getProperty("key", "conf/cert.key");
                    out.print("Agent private key location (default is '");
                    out.print(path);
                    out.println("'):");

                    out.print("> ");
                    line = readln(in);
                    if (!("".equals(line))) {
                        path = line;
                    }
                    try {
                        // The public half is rebuilt from the loaded private key's modulus and
                        // public exponent, so only RSA keys with CRT fields get through. The
                        // default path comes from the key property, or conf/cert.key when that is
                        // unset.
                        builder.setKeys(PKI.generateKeyPair(AgentSSLContext.loadAgentKey(path)));
                    } catch(Exception e) {
                        throw new ApplicationRuntimeException("Failed to load existing agent private key: " + e.getMessage());
                    }
                    break;
                case "q":
                case "Q":
                    //quit
                    throw new ApplicationRuntimeException("Exiting");
                }
            }

            out.println();

            //
            // Create activation request object
            //
            request = builder.build();
        }

        //
        // Ask for location where new certificate should be stored
        //
        Path outdir = Paths.get(config.getProperty("out-dir", "conf"));
        // The out-dir property, or conf, is the default, and a typed path replaces it as given.
        // The force flag passed on below is set by the mere presence of the force property,
        // whatever its value.
        out.print("Certificate output directory (default is '");
        out.print(outdir);
        out.println("'):");
        out.print("> ");
        String line = readln(in);
        if (!"".equals(line)) {
            outdir = Paths.get(line);
        }

        out.println();

        //
        // All input collected. Send request to the Gateway.
        // Save issued certificates in the 'out-dir'.
        //

        execute(createGatewayClient(config), request, outdir, config.containsProperty("force"));
    }
}
