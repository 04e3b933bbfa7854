/*
 * Property layer over a java.util.Properties object, such as System.getProperties(). Presence is
 * tested with containsKey, which ignores the defaults table, while values come from getProperty,
 * which returns null for entries that are not Strings.
 */
package com.zenrelor.agent;

import java.util.List;
import java.util.Properties;
import java.util.function.Function;

class PropertySourceOfProperties extends PropertySourceWithAliases<Properties> {

    public PropertySourceOfProperties(String name, Properties properties) {
        super(name, properties);
    }

    public PropertySourceOfProperties(String name, Properties properties, Function<String, List<String>> mapping) {
        super(name, properties, mapping);
    }

    @Override
    protected final boolean containsPropertyByAlias(String alias) {
        return source.containsKey(alias);
    }

    @Override
    protected final Object getPropertyByAlias(String alias) {
        return source.getProperty(alias);
    }
}
