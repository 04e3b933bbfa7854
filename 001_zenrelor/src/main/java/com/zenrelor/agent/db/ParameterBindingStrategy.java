/*
 * Pairs each binding strategy with a factory for its parameter setter and a flag saying whether
 * zoned date-times are supported. createParameterSetter builds a new setter for each parameter
 * array.
 */
package com.zenrelor.agent.db;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Defines how to treat JDBC parameter values to apply certain conversion before sending to the database
 */
public enum ParameterBindingStrategy {
    STRING_TO_TIMESTAMP(StringTimestampParameterSetter::new, false),
    TIMESTAMP_AS_UTC(UtcTimestampParameterSetter::new, false),
    /**
     * Uses the same setter as TIMESTAMP_AS_UTC, so only the supportsZonedDateTime flag differs.
     */
    TIMESTAMP_WITH_TIME_ZONE(UtcTimestampParameterSetter::new, true),
    /**
     * ORACLE is the only constant whose factory takes the metadata cache. The others go through
     * the one-argument constructor below.
     */
    ORACLE(OracleParameterSetter::new, true),
    DEFAULT(DefaultParameterSetter::new, false);

    private final BiFunction<Object[], SqlTypeMetadataCache, DefaultParameterSetter> createParameterSetter;
    private final boolean supportsZonedDateTime;

    ParameterBindingStrategy(
            BiFunction<Object[], SqlTypeMetadataCache, DefaultParameterSetter> createParameterSetter,
            boolean supportsZonedDateTime) {
        this.createParameterSetter = createParameterSetter;
        this.supportsZonedDateTime = supportsZonedDateTime;
    }

    /**
     * Wraps a factory that takes only the parameters. The cache argument is dropped, so callers of
     * these strategies may pass null for it.
     */
    ParameterBindingStrategy(
            Function<Object[], DefaultParameterSetter> createParameterSetter,
            boolean supportsZonedDateTime) {
        this((params, typeMetadataCache) -> createParameterSetter.apply(params), supportsZonedDateTime);
    }

    public boolean supportsZonedDateTime() {
        return supportsZonedDateTime;
    }

    public final DefaultParameterSetter createParameterSetter(Object[] params, SqlTypeMetadataCache typeMetadataCache) {
        return this.createParameterSetter.apply(params, typeMetadataCache);
    }
}
