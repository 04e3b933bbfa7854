/*
 * Command-line entry point that dispatches on the first argument to the password encryptor, a JDBC
 * probe, a version printout or activation, and otherwise passes all arguments to Launcher to start
 * the agent. The static block runs when Main is initialized, before main, so the system properties
 * it sets are in place before any library reads them. windowsStart and windowsStop are separate
 * entry points that turn a false result from Launcher into an exception.
 */
package com.zenrelor.agent;

import com.zenrelor.agent.doctor.JdbcProbe;
import com.zenrelor.agent.net.AgentNonRecoverableException;
import com.zenrelor.agent.pki.Activator;
import com.zenrelor.agent.pki.PasswordCodec;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Main class entry point.
 */
public class Main {

    static {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("vertx.disableFileCPResolving", "true");
        System.setProperty("vertx.disableDnsResolver", "true");
        System.setProperty("com.ibm.mq.cfg.useIBMCipherMappings", "false");

        // Pin the JDK built-in XML parser and transformer implementations
        System.setProperty("javax.xml.parsers.SAXParserFactory",
                "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
                "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
        System.setProperty("javax.xml.transform.TransformerFactory",
                "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");

        // Disable optional OpenSSL support
        System.setProperty("io.netty.handler.ssl.noOpenSsl", "true");
    }

    public static void main(String[] args) throws Exception {

        // Some checks depend on the argument count: "--encryptor" with extra arguments, or
        // "--probe" on its own, matches no branch and falls through to Launcher.start with the
        // full array.
        if (args.length == 1 && args[0].equals("--encryptor")) {
            PasswordCodec.main(args);
            return;
        }

        if (args.length > 1 && args[0].equals("--probe")) {
            OptionParser parser = new OptionParser();
            parser.accepts("profile", "Database profile name").withRequiredArg();
            parser.accepts("sql", "Query to run").withRequiredArg();
            parser.accepts("noconvert", "Don't perform row conversions");
            // The leading --probe is dropped before parsing; a missing profile or sql option gives
            // a null value, which is passed on to JdbcProbe.run.
            OptionSet options = parser.parse(ArrayUtils.subarray(args, 1, args.length));
            String profile = (String) options.valueOf("profile");
            String sql = (String) options.valueOf("sql");
            JdbcProbe.run(profile, sql, options.has("noconvert"));
            return;
        }

        if (args.length == 1 && (args[0].equals("--version") || args[0].equals("-v"))) {
            Properties props = new Properties();
            try (InputStream inp = Main.class.getClassLoader().getResourceAsStream("zenrelor.properties")) {
                props.load(inp);
                // Prints the agent.version value from the bundled zenrelor.properties, or
                // "unknown" if that key is missing.
                System.out.println(props.getProperty("agent.version", "unknown"));
            } catch (IOException e) {
                System.out.println("Error reading Zenrelor config" + e);
                System.exit(1);
            }
            return;
        }

        // This switch is matched case-insensitively, unlike the others; the remaining arguments go
        // to Activator.
        if (args.length > 0 && args[0].equalsIgnoreCase("--activate")) {
            Activator.main(Arrays.copyOfRange(args, 1, args.length));
            return;
        }

        // Exit status 1 reports the startup failure to the calling process.
        if (!Launcher.start(args)) {
            System.out.println("Unrecoverable problem occurred during agent startup, check logs for details");
            System.exit(1);
        }
    }

    public static void windowsStart(String[] args) {
        if (!Launcher.start(args))
            throw new AgentNonRecoverableException("Agent failed to start as a windows service");
    }

    public static void windowsStop(String[] args) {
        if (!Launcher.shutdown())
            throw new AgentNonRecoverableException("Agent failed to stop as a windows service");
    }
}
