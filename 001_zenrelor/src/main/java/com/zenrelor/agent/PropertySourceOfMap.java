/*
 * Property layer backed by a String map; each alias chosen by the base class is looked up directly
 * as a map key, and a missing key gives null so the next alias is tried.
 */
package com.zenrelor.agent;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

class PropertySourceOfMap extends PropertySourceWithAliases<Map<String, String>> {

    public PropertySourceOfMap(String name, Map<String, String> map) {
        super(name, map);
    }

    public PropertySourceOfMap(String name, Map<String, String> map, Function<String, List<String>> mapping) {
        super(name, map, mapping);
    }

    @Override
    protected final boolean containsPropertyByAlias(String alias) {
        return source.containsKey(alias);
    }

    @Override
    protected final Object getPropertyByAlias(String alias) {
        return source.get(alias);
    }
}
