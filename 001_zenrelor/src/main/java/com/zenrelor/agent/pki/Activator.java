/*
 * Command-line entry point that obtains an agent certificate and key. main sets up logging and the
 * security provider, parses options, and passes the resulting Config to either the interactive or
 * the unattended flow. Each outcome maps to an exit code: 0 on success, 1 for configuration errors
 * with usage printed, 2 for runtime errors and 127 for anything else.
 */
package com.zenrelor.agent.pki;

import ch.qos.logback.classic.Level;

import com.zenrelor.agent.ApplicationConfigurationException;
import com.zenrelor.agent.ApplicationRuntimeException;
import com.zenrelor.agent.Config;
import com.zenrelor.agent.Main;

import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.Slf4JLoggerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Scanner;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator extends Main {
    public static final String OPTION_OUT_DIR = "out-dir";
    public static final String OPTION_OUT_DIR_DESC = "Output directory where new certificate and private key will be stored";
    public static final String OPTION_FORCE = "force";
    public static final String OPTION_FORCE_DESC = "Force overwriting of existing files: certificates, keys, etc";
    public static final String OPTION_CODE = "code";
    public static final String OPTION_CODE_DESC = "Temporary activation code from Zenrelor UI";
    public static final String OPTION_INTERACTIVE = "interactive";
    public static final String OPTION_INTERACTIVE_DESC = "Operate in an interactive mode";
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_MISCONFIGURATION = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_EXCEPTION = 127;
    /**
     * Assigned in initialize, so exception() must not run before it.
     */
    private static Logger LOG;

    /**
     * Routes Netty's internal logging through SLF4J and registers the Bouncy Castle JCA provider
     * for the rest of the run.
     */
    private static void initialize() {
        LOG = LoggerFactory.getLogger(Activator.class);
        InternalLoggerFactory.setDefaultFactory(Slf4JLoggerFactory.INSTANCE);
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Prints the message framed by blank lines and returns STATUS_ERROR, so callers can set the
     * exit code in one step.
     */
    private static int error(String message) {
        System.out.println();
        System.out.print("    Error: ");
        System.out.println(message);
        System.out.println();
        return STATUS_ERROR;
    }

    /**
     * Prints the error and then the full option help, returning STATUS_MISCONFIGURATION.
     */
    private static int misconfiguration(String message, OptionParser parser) throws IOException {
        error(message);
        parser.printHelpOn(System.out);
        return STATUS_MISCONFIGURATION;
    }

    private static int exception(Throwable t) {
        LOG.error("Unhandled exception occurred", t);
        return STATUS_EXCEPTION;
    }

    public static void main(String[] args) throws Exception {
        initialize();

        final OptionParser parser = new OptionParser();
        parser.accepts(OPTION_OUT_DIR, OPTION_OUT_DIR_DESC).withRequiredArg();
        parser.accepts(OPTION_FORCE, OPTION_FORCE_DESC);
        parser.accepts("key", "Agent private key file").withRequiredArg();
        parser.accepts("pem", "Agent client certificate file").withRequiredArg();
        parser.accepts("gateway", "Override default gateway address host[:port]").withRequiredArg();
        parser.accepts("cert", "Gateway certificates .pem file").withRequiredArg();
        parser.accepts("proxy-host", "Proxy host").withRequiredArg();
        parser.accepts("proxy-port", "Proxy port").withRequiredArg();
        parser.accepts("proxy-username", "Proxy username").withRequiredArg();
        parser.accepts("proxy-password", "Proxy password").withRequiredArg();
        parser.accepts(OPTION_CODE, OPTION_CODE_DESC).withRequiredArg();
        parser.accepts(OPTION_INTERACTIVE, OPTION_INTERACTIVE_DESC);
        parser.accepts("debug", "Enable debug logging");
        parser.accepts("help", "Print usage information and exit");

        // Parsing runs outside the try below, so an unknown option or a missing argument escapes
        // main as an exception instead of mapping to an exit status.
        OptionSet options = parser.parse(args);

        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
        // Without --debug the root level is WARN, which also hides the INFO success message logged
        // after execute.
        if (options.has("debug")) {
            root.setLevel(Level.TRACE);
        } else {
            root.setLevel(Level.WARN);
        }

        int status = STATUS_SUCCESS;
        // --help only prints usage and exits with status 0 without activating anything.
        if (options.has("help")) {
            parser.printHelpOn(System.out);
        } else {
            try {
                execute(options);
                LOG.info("OnPrem Agent activated successfully!");
            } catch (ApplicationConfigurationException e) {
                status = misconfiguration(e.getMessage(), parser);
            } catch (ApplicationRuntimeException e) {
                status = error(e.getMessage());
            } catch (Exception e) {
                status = exception(e);
            }
        }

        // Exits explicitly with the chosen status, which ends the JVM even if threads started
        // during activation are still running.
        System.exit(status);
    }

    private static void execute(OptionSet options) throws Exception {
        Config config = Config.initialize(options);
        // Interactive mode is chosen by --interactive or when no options were given at all; any
        // other option set runs unattended with values taken from Config.
        if (options.has(OPTION_INTERACTIVE) || !options.hasOptions()) {
            // Closing the Scanner at the end also closes System.in.
            try (Scanner scanner = new Scanner(System.in, StandardCharsets.UTF_8)) {
                ActivatorInteractive.execute(config, System.out, scanner);
            }
        } else {
            ActivatorUnattended.execute(config);
        }
    }
}
