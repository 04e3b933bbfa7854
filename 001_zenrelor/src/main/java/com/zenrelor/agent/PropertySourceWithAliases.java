/*
 * Spring property source that turns each requested name into an ordered list of alias keys and
 * asks the subclass about each alias in turn. Without a mapping the identity List::of is used, so
 * "x" is looked up as "x"; a mapping that returns null or an empty list makes the name unknown to
 * this layer. getProperty returns the first non-null alias value, and containsProperty is true if
 * any alias is present. Both are final, so subclasses supply only the per-alias lookups.
 */
package com.zenrelor.agent;

import java.util.List;
import java.util.function.Function;

import org.springframework.core.env.PropertySource;

abstract class PropertySourceWithAliases<T> extends PropertySource<T> {

	private static final Function<String, List<String>> IDENTITY = List::of;
	
    private final Function<String, List<String>> mapping;

    public PropertySourceWithAliases(String name, T source) {
        super(name, source);
        this.mapping = IDENTITY;
    }

    public PropertySourceWithAliases(String name, T source, Function<String, List<String>> mapping) {
        super(name, source);
        if (mapping == null) {
            this.mapping = IDENTITY;
        } else {
            this.mapping = mapping;
        }
    }

    private List<String> getAliases(String key) {
        List<String> aliases = mapping.apply(key);
        if (aliases == null) {
            aliases = List.of();
        }
        return aliases;
    }

    protected boolean containsPropertyByAlias(String alias) {
        return super.containsProperty(alias);
    }

    @Override
    public final boolean containsProperty(String name) {
        List<String> aliases = getAliases(name);
        if (aliases == null) {
            return false;
        }
        for (String alias : aliases) {
            if (containsPropertyByAlias(alias)) {
                return true;
            }
        }
        return false;
    }

    protected abstract Object getPropertyByAlias(String alias);

    @Override
    public final Object getProperty(String name) {
        List<String> aliases = getAliases(name);
        if (aliases == null) {
            return null;
        }
        for (String alias : aliases) {
            Object value = getPropertyByAlias(alias);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
