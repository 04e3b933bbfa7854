/*
 * Translates a one-character type code into a type name through a fixed table, falling back to the
 * default given at construction. Several codes share a name, so the mapping cannot be reversed.
 */
package com.zenrelor.agent.sap.impl.mapping;

import java.util.Map;
import java.util.function.UnaryOperator;

public final class SapDataTypesMapper implements UnaryOperator<String> {

    private static final Map<String, String> sapToZenrelorTypes = Map.ofEntries(
          Map.entry("8", "integer")
        , Map.entry("C", "string")
        , Map.entry("D", "date")
        , Map.entry("F", "float")
        , Map.entry("I", "integer")
        , Map.entry("N", "number")
        , Map.entry("P", "number")
        , Map.entry("T", "date_time")
        , Map.entry("X", "array")
        , Map.entry("a", "float")
        , Map.entry("b", "integer")
        , Map.entry("e", "float")
        , Map.entry("g", "string")
        , Map.entry("p", "integer")
        , Map.entry("s", "integer")
        , Map.entry("y", "string")
    );

    private final String defaultType;

    public SapDataTypesMapper(String defaultType) {
        this.defaultType = defaultType;
    }

    @Override
    public String apply(String sapType) {
        // Null is checked first because a Map.ofEntries map throws NullPointerException on a null
        // lookup. For example, "C" gives "string", while an unlisted "Z" gives the default.
        return sapType == null ? defaultType : sapToZenrelorTypes.getOrDefault(sapType, defaultType);
    }

}
