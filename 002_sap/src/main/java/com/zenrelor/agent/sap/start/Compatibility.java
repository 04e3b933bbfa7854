package com.zenrelor.agent.sap.start;

/**
 * Result of VersionsPair.compatibility(), which picks the starter SapStarterFactory builds.
 */
public enum Compatibility {
    // same major version and actual version is >= expected version
    COMPATIBLE,


    // actual version < expected version but same major version
    BASIC_COMPLIANT,

    // different major versions or unparseable versions
    INCOMPATIBLE,
}
