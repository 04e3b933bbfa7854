/*
 * Checks that the API and implementation modules were loaded from jar files of the same version,
 * reading the version out of each class's code-source path. pickVersion parses a path against
 * PATH_PATTERN, and execute compares the two results. Any parse failure or mismatch is turned into
 * a ConnectorException carrying step-by-step resolution text.
 */
package com.zenrelor.agent.sap.start;

import com.zenrelor.agent.sap.ConnectorException;

import java.security.CodeSource;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SourceOriginVerification {
    // source code location should match patterns like these:
    // sap-connector-api-0.0.2.jar
    // sap-connector-impl-0.0.2.jar
    private static final Pattern PATH_PATTERN = Pattern.compile("^(.+)-(api|impl)-(.*).jar$");

    private final CodeSource apiModuleCodeSource;
    private final CodeSource implModuleCodeSource;

    SourceOriginVerification(CodeSource apiModuleCodeSource, CodeSource implModuleCodeSource) {
        this.apiModuleCodeSource = apiModuleCodeSource;
        this.implModuleCodeSource = implModuleCodeSource;
    }

    SourceOriginVerification(Class<?> apiModuleClass, Class<?> implModuleClass) {
        this(apiModuleClass.getProtectionDomain().getCodeSource(),
                implModuleClass.getProtectionDomain().getCodeSource());
    }

    void execute() {
        try {
            String apiVersion = pickVersion("api", apiModuleCodeSource);
            String implVersion = pickVersion("impl", implModuleCodeSource);
            if (!Objects.equals(apiVersion, implVersion)) {
                throw new IllegalArgumentException(
                        "Version mismatch between SAP connector modules. API version: %s, IMPL version: %s"
                                .formatted(apiVersion, implVersion)
                );
            }
        } catch (IllegalArgumentException e) {
            String msg = """
                    SAP connector modules version mismatch detected: 
                    -  API source: %s
                    - IMPL source: %s
                    ---
                    Resolution steps: 
                    1. Stop the on-prem agent. 
                    2. Ensure the following files have matching versions in the agent home directory: 
                       a) lib/sap-connector-api-<VERSION>.jar 
                       b) lib_ext/sap-connector-impl-<VERSION>.jar 
                    3. Remove any outdated "sap-connector" files from previous installations if necessary.
                    """.formatted(apiModuleCodeSource, implModuleCodeSource);
            throw new ConnectorException(msg, e);
        }
    }

    private static String pickVersion(String label, CodeSource source) {
        // For example, a path ending in /lib/sap-connector-api-0.0.2.jar matches with group 2
        // "api" and group 3 "0.0.2". Because the first group is greedy, the last "-api-" or
        // "-impl-" in the path decides the match.
        String path = source.getLocation().getPath();
        Matcher pathParts = PATH_PATTERN.matcher(path);
        // The label must equal the matched module kind, so an impl jar offered as the API source
        // is rejected as unsupported.
        if (pathParts.matches() && label.equals(pathParts.group(2))) {
            String version = pathParts.group(3);
            if (version.isBlank()) {
                throw new IllegalArgumentException("SAP connector module (%s). Version information missing: %s".formatted(label, source));
            }
            return version;
        } else {
            throw new IllegalArgumentException("SAP connector module (%s). Unsupported source: %s".formatted(label, source));
        }
    }
}
