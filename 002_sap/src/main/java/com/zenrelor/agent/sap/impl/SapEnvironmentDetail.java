/*
 * Logs a destination's connection setup for one profile: the JCo runtime and middleware versions,
 * the pool capacity and the SNC mode at info level. It then logs either a warning that SNC is
 * disabled or, at debug level, the SNC library, protection level and names.
 */
package com.zenrelor.agent.sap.impl;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;

import org.slf4j.Logger;

final class SapEnvironmentDetail {

    private final JCoDestination destination;
    private final JCoRuntime runtime;

    SapEnvironmentDetail(JCoDestination destination) {
        this.destination = destination;
        // The runtime is captured once at construction, and only its version is read, in
        // runtimeDescription.
        this.runtime = JCoRuntimeFactory.getRuntime();
    }

    void describe(Logger logger, String profileName) {
        String sncMode = this.destination.getSncMode();
        logger.info("Profile: %s\nJCo middleware: %s\nConnection pool capacity: %s\nSNC Mode: %s\n"
            .formatted(profileName, runtimeDescription(), this.destination.getPoolCapacity(), sncMode));
        String smode = this.destination.getSncMode();
        // Any SNC mode other than "1", null included, is logged as disabled.
        if (!"1".equals(smode)) {
            logger.warn("Profile: %s\nJCo Secure Network Connection (SNC) is disabled\n".formatted(profileName));
        } else {
            logger.debug("Profile: %s\nJCo Secure Network Connection (SNC) is enabled:\n%s\n"
                .formatted(profileName, sncDescription()));
        }
    }

    private String runtimeDescription() {
        // Middleware values are read from JCo's global middleware properties on each call and are
        // not cached.
        return "    runtime version: %s\n    middleware version: %s %s\n    middleware native layer: %s | %s\n"
            .formatted(
                runtime.getVersion(),
                JCo.getMiddlewareProperty("jco.middleware.name"),
                JCo.getMiddlewareProperty("jco.middleware.version"),
                JCo.getMiddlewareProperty("jco.middleware.native_layer_version"),
                JCo.getMiddlewareProperty("jco.middleware.native_layer_path"));
    }

    private String sncDescription() {
        return "    library path: %s\n    security level: %s\n    my name: %s\n    partner name: %s\n"
            .formatted(
                destination.getSncLibrary(),
                destination.getSncQOP(),
                destination.getSncMyName(),
                destination.getSncPartnerName());
    }

}
