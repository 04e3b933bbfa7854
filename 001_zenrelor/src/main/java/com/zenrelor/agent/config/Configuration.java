/*
 * Wraps a parsed YAML map as a read-only Map<String, Object> and offers typed getters that check,
 * convert and report on its values. Each instance carries a context path, the keys leading from
 * the root to this section, and every ConfigParserException it raises receives that path; sections
 * built by getSection and its variants extend the path by one key. Typed getters go through
 * getEntry and get(String), which mark each probed key as known and resolve Supplier values
 * lazily. After parsing, forEachUnknownProperty and getUnknownProperties can then report the keys
 * nothing asked for. Copies made by preprocessedWith or without start with an empty known set.
 */
package com.zenrelor.agent.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import io.vertx.core.impl.ConcurrentHashSet;

import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.input.BOMInputStream;
import org.springframework.core.io.InputStreamSource;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class Configuration implements Map<String, Object> {

    /**
     * Backing data, held as a read-only view of the map given to the constructor; values may be
     * Supplier instances that are resolved on each read.
     */
    private final Map<String, Object> conf;
    /**
     * Keys read or checked through get(String), hasProperty, markKnown or getEntry;
     * forEachUnknownProperty reports every key not in this set. It is not shared with copies or
     * child sections.
     */
    private final Set<String> knownProperties = new ConcurrentHashSet<>();
    /**
     * Path of keys from the root to this section, e.g. {"http", "ssl"}; empty for a root.
     */
    private final String[] context;

    /**
     * Root configuration with no entries and an empty context.
     */
    public static Configuration empty() {
        return new Configuration(Map.of());
    }

    /**
     * Reads a YAML document whose top level is a mapping. BOMInputStream drops a leading byte
     * order mark before parsing so it is not read as part of the first key. Read failures are
     * rethrown as UncheckedIOException naming the source.
     */
    public static Configuration fromSource(@NotNull InputStreamSource source) {
        try (InputStream inp = new BOMInputStream(source.getInputStream())) {
            var raw = new YAMLMapper().<Map<String, Object>>readValue(inp,
                new TypeReference<Map<String, Object>>() {
                });
            return new Configuration(raw);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read configuration from " + source, e);
        }
    }

    /**
     * Copies the top-level entries into a mutable HashMap, lets the preprocessor rewrite it and
     * wraps the result with the same context. The copy is shallow, so nested maps and lists are
     * the same objects as in this instance. preprocess is called with no context, so messages it
     * raises start at the top level.
     */
    public Configuration preprocessedWith(ConfigurationPreprocessor preprocessor) {
        HashMap<String, Object> mutable = new HashMap<>(this);
        preprocessor.preprocess(mutable);

        return new Configuration(mutable, this.context);
    }

    /**
     * Returns this unchanged for a null or empty collection; otherwise returns a copy without the
     * listed top-level keys, with the same context. Names that are not present are ignored.
     */
    public Configuration without(Collection<String> sections) {
        if (sections == null || sections.isEmpty()) {
            return this;
        }
        var copy = new HashMap<>(this.conf);
        sections.forEach(copy::remove);
        return new Configuration(copy, this.context);
    }

    /**
     * Wraps the map in an unmodifiable view without copying it, so later changes to the given map
     * remain visible; the context array is stored as passed.
     */
    public Configuration(@NotNull Map<String, Object> conf, String... context) {
        this.conf = Collections.unmodifiableMap(conf);
        this.context = context;
    }

    /**
     * Returns a copy so callers cannot change the path used in error messages.
     */
    public String[] getContext() {
        return context.clone();
    }

    @Override
    public int size() {
        return conf.size();
    }

    @Override
    public boolean isEmpty() {
        return conf.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return conf.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return conf.containsValue(value);
    }

    /**
     * Only String keys are supported. They go to get(String), which marks the key as known and
     * resolves Supplier values, unlike containsKey and entrySet.
     */
    @Override
    public Object get(Object key) {
        if (key instanceof String s) {
            return get(s);
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public Object put(String key, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object remove(Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll(Map<? extends String, ?> m) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the read-only key view; iterating it marks nothing as known.
     */
    @Override
    public Set<String> keySet() {
        return conf.keySet();
    }

    /**
     * Throws, so callers must go through entrySet or the typed getters to see values.
     */
    @Override
    public Collection<Object> values() {
        throw new UnsupportedOperationException();
    }

    /**
     * Raw entries: Supplier values are returned unresolved and no key is marked as known.
     */
    @Override
    public Set<Entry<String, Object>> entrySet() {
        return conf.entrySet();
    }

    /**
     * Lets callers that read values by other means keep a key out of the unknown-property report.
     */
    public void markKnown(String key) {
        knownProperties.add(key);
    }

    /**
     * Check if this configuration has a "section" with the given key.
     */
    public boolean hasSection(String key) {
        // Goes through get(key), so the key is marked known and a Supplier value is resolved
        // before the Map check.
        return this.get(key) instanceof Map;
    }

    /**
     * Check if this configuration has a given property (or alternatives).
     * This call marks the property (or alternatives) as known.
     */
    public boolean hasProperty(String... keys) {
        // Stops at the first key present and marks only that one. A key mapped to null still
        // counts as present because containsKey is used.
        Assert.notEmpty(keys, "keys must not be empty");
        for (String key : keys) {
            if (conf.containsKey(key)) {
                markKnown(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the key as known even when it is absent, then returns the stored value or, for a
     * Supplier, what it supplies now.
     */
    public Object get(String key) {
        markKnown(key);
        return resolveValue(conf.get(key));
    }

    private static Object resolveValue(Object value) {
        // A Supplier is called on every read, so its result is not cached.
        return value instanceof Supplier supplier ? supplier.get() : value;
    }

    /**
     * Pairs a value with the alternative key that produced it, for use in error messages.
     */
    private record KeyValue(String key, Object value) {
    }

    /**
     * Parser for convertFromString; any exception it throws is wrapped into a
     * ConfigParserException.
     */
    @FunctionalInterface
    public interface StringConverter<T> {
        T convert(String value) throws Exception;
    }

    /**
     * Tries the keys in order and returns the first with a non-null resolved value, so an explicit
     * null or a Supplier yielding null falls through to the next key. Each key tried is marked
     * known, including absent ones.
     */
    private KeyValue getEntry(String... keys) {
        Assert.notEmpty(keys, "keys must not be empty");
        for (var key : keys) {
            Object value = get(key);
            if (value != null) {
                return new KeyValue(key, value);
            }
        }
        return null;
    }

    /**
     * Returns the value when its class is exactly clazz. A String is run through valueParser for
     * another type: for Integer, "8080" yields 8080, while "abc" raises a cannot-be-parsed error.
     * Any other class, such as a Double asked for as Integer, raises a type error naming the key
     * and context. A parser returning null, as numberFrom does for blank text, makes the result
     * null.
     */
    private <T> T get(Class<T> clazz, Function<String, T> valueParser, String... keys) {
        var entry = getEntry(keys);
        if (entry == null) {
            return null;
        }
        var value = entry.value;
        var valueClass = value.getClass();
        if (valueClass != clazz) {
            if (valueClass == String.class) {
                try {
                    return valueParser.apply((String) value);
                } catch (Exception ignore) {
                    throw new ConfigParserException(String.format("[%s] must be %s, but got %s which cannot be parsed",
                        entry.key,
                        clazz.getSimpleName(),
                        value.getClass().getSimpleName()),
                        context);
                }
            }
            throw new ConfigParserException(String.format("[%s] must be %s, but got %s",
                entry.key,
                clazz.getSimpleName(),
                value.getClass().getSimpleName()),
                context);
        }
        return clazz.cast(value);
    }

    /**
     * Missing means absent or resolving to null; the message names the key.
     */
    public Object getRequired(String key) {
        Object value = get(key);
        if (value == null) {
            throw new ConfigParserException(String.format("Missing configuration option [%s]", key), context);
        }
        return value;
    }

    /**
     * Returns the default when the key is absent or its value resolves to null.
     */
    public Object getOrDefault(String key, Object defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Get a string value from one of the given keys.
     * Preferable to be used only when multiple options are acceptable.
     * Use {@see getStringRequired()} to throw an error if value is missing.
     */
    public String getString(String... keys) {
        // Identity parser, so only an actual String is accepted; numbers or booleans raise a type
        // error rather than being converted.
        return get(String.class, Function.identity(), keys);
    }

    public Optional<String> getStringOptional(String... keys) {
        return Optional.ofNullable(getString(keys));
    }

    /**
     * Reads only a String value. Absent or null gives the default, and a converter failure is
     * wrapped with the key and the cause.
     */
    public <T> T convertFromString(String key, StringConverter<T> converter, T defaultValue) {
        String value = getString(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return converter.convert(value);
        } catch (Exception e) {
            throw new ConfigParserException("Failed to parse option [%s]".formatted(key), e, context);
        }
    }

    /**
     * Get a required string value for the given key.
     * Throws an error if value cannot be found.
     */
    public String getStringRequired(String key) {
        // The message is built only when the value is missing or empty.
        return getStringRequired(key, () -> String.format("Missing configuration option [%s]", key));
    }

    /**
     * Get a required string value from several acceptable keys.
     * Throws an error if value cannot be found.
     */
    public String getStringRequired(Keys keys) {
        Assert.notEmpty(keys.keys, "keys must not be empty");
        // The message names the first alternative, keys.keys[0].
        return getStringRequired(keys, () -> String.format("Missing configuration option [%s]", keys.keys[0]));
    }

    public String getStringRequired(String key, String errorMessage) {
        return getStringRequired(key, () -> errorMessage);
    }

    public String getStringRequired(String key, Supplier<String> errorMessageSupplier) {
        String value = getString(key);
        // An empty string counts as missing, not only an absent key.
        if (!StringUtils.hasLength(value)) {
            throw new ConfigParserException(errorMessageSupplier.get(), context);
        }
        return value;
    }

    public String getStringRequired(Keys keys, String errorMessage) {
        return getStringRequired(keys, () -> errorMessage);
    }

    public String getStringRequired(Keys keys, Supplier<String> errorMessageSupplier) {
        // The first alternative with a non-null value wins. If that value is an empty string,
        // later alternatives are not tried and the call fails.
        String value = getString(keys.keys);
        if (!StringUtils.hasLength(value)) {
            throw new ConfigParserException(errorMessageSupplier.get(), context);
        }
        return value;
    }

    /**
     * Get a string value from one of the given keys, or a default value.
     */
    public String getStringOrDefault(String key, String defaultValue) {
        return getStringOrDefault(Keys.oneOf(key), defaultValue);
    }

    /**
     * Get a string value from one of the given keys, or a default value.
     */
    public String getStringOrDefault(Keys keys, String defaultValue) {
        // An empty string, like a missing value, yields the default; a non-string value still
        // raises a type error.
        String value = getString(keys.keys);
        return (StringUtils.hasLength(value)) ? value : defaultValue;
    }

    /**
     * Get a string or list of strings from one of the given keys.
     */
    public List<String> getStringList(String... keys) {
        // A single string becomes a one-element list, e.g. a gives [a]. A list is returned as
        // stored after each element is checked to be a String, and any other type is an error.
        // Returns null when no key has a value.
        var entry = getEntry(keys);
        if (entry == null) {
            return null;
        }
        if (entry.value instanceof String s) {
            return Collections.singletonList(s);
        }
        if (entry.value instanceof List<?> list) {
            list.forEach(v -> {
                if (!(v instanceof String)) {
                    throw new ConfigParserException(String.format("[%s] can contain strings only, but got %s",
                        entry.key,
                        v.getClass().getSimpleName()),
                        context);
                }
            });
            // The element check above makes this unchecked cast hold; the stored list object
            // itself is returned.
            return (List<String>) list;
        }
        throw new ConfigParserException(String.format("[%s] must be a string or a list of strings, but got %s",
            entry.key,
            entry.value.getClass().getSimpleName()),
            context);
    }

    /**
     * Fails with the key name when no value is found; an empty list is returned as is.
     */
    public List<String> getStringListRequired(String key) {
        var result = getStringList(key);
        if (result == null) {
            throw new ConfigParserException(String.format("Missing configuration option [%s]", key), context);
        }
        return result;
    }

    public List<String> getStringListRequired(Keys keys) {
        var result = getStringList(keys.keys);
        if (result == null) {
            throw new ConfigParserException(String.format("Missing configuration option [%s]", keys.keys[0]), context);
        }
        return result;
    }

    /**
     * Get the boolean value from one of the given keys.
     */
    public Boolean getBoolean(String... keys) {
        // Accepts a Boolean or the strings true and false in any case; other text raises a parse
        // error.
        return get(Boolean.class, Configuration::parseBoolean, keys);
    }

    public boolean getBooleanOrDefault(Keys keys, boolean defaultValue) {
        var value = getBoolean(keys.keys);
        return value != null ? value : defaultValue;
    }

    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        var value = getBoolean(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Case-insensitive. Any other text, including an empty string or null, throws
     * IllegalArgumentException, which get turns into a ConfigParserException.
     */
    public static boolean parseBoolean(String value) {
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        throw new IllegalArgumentException("Expected true or false value");
    }

    private static <T extends Number> Function<String, T> numberFrom(Function<String, T> parser) {
        // Blank or whitespace-only text yields null, so the caller falls back to its default
        // instead of failing to parse.
        return value -> StringUtils.hasText(value) ? parser.apply(value) : null;
    }

    /**
     * Get an integer value for the first of the given keys. The value can be specified as a string too.
     */
    public Integer getInteger(String... keys) {
        // A number out of int range, such as "99999999999", fails parseInt and is reported as
        // unparseable.
        return get(Integer.class, numberFrom(Integer::parseInt), keys);
    }

    public int getIntegerOrDefault(Keys keys, int defaultValue) {
        Integer value = getInteger(keys.keys);
        return value == null ? defaultValue : value;
    }

    public double getDoubleOrDefault(String key, double defaultValue) {
        // Accepts a stored Double or a numeric string; blank text gives the default.
        Double value = get(Double.class, numberFrom(Double::parseDouble), key);
        return value == null ? defaultValue : value;
    }

    public int getIntegerOrDefault(String key, int defaultValue) {
        Integer value = getInteger(key);
        return value == null ? defaultValue : value;
    }

    public int getPositiveIntegerOrDefault(String key, int defaultValue) {
        // The default is checked too, so an absent key with default 0 throws. A value of -3 gives
        // "[key] must be > 0, but got: -3".
        int value = getIntegerOrDefault(key, defaultValue);
        if (value <= 0) {
            throw new ConfigParserException(String.format("[%s] must be > 0, but got: %d", key, value), context);
        }
        return value;
    }

    public int getNonNegativeIntegerOrDefault(String key, int defaultValue) {
        // Zero passes; only negative values, from the data or from the default, are rejected.
        int value = getIntegerOrDefault(key, defaultValue);
        if (value < 0) {
            throw new ConfigParserException(String.format("[%s] must be >= 0, but got: %d", key, value), context);
        }
        return value;
    }

    /**
     * Get a configuration section from one of the given keys. This does not throw in case the key is not found.
     */
    public Configuration getSection(String... keys) {
        // Never null. When no key has a value, it returns an empty section whose context ends with
        // the first key, so later errors still show where the section was expected. A non-map
        // value still throws.
        var result = getSectionOrNull(keys);
        return (result != null) ? result : new Configuration(Collections.emptyMap(), childContext(keys[0]));
    }

    /**
     * The message names the first alternative key.
     */
    public Configuration getSectionRequired(String... keys) {
        Configuration result = getSectionOrNull(keys);
        if (result == null) {
            throw new ConfigParserException(String.format("Missing section [%s]", keys[0]), context);
        }
        return result;
    }

    /**
     * Null when no key has a value; a value that is not a Map, such as a string, throws with the
     * key and value.
     */
    public Configuration getSectionOrNull(String... keys) {
        var entry = getEntry(keys);
        if (entry == null) {
            return null;
        }
        if (entry.value instanceof Map m) {
            return new Configuration(m, childContext(entry.key));
        }
        throw new ConfigParserException("trying to parse a section for configuration key [" + entry.key + "] but got: " + entry.value, context);
    }

    /**
     * Like getSectionOrNull, but a non-map value gives null, and its key is removed from the known
     * set so it is reported among unknown properties instead of failing here.
     */
    public Configuration getSectionIgnoringOther(String... keys) {
        var entry = getEntry(keys);
        if (entry == null) {
            return null;
        }
        if (entry.value instanceof Map m) {
            return new Configuration(m, childContext(entry.key));
        } else {
            knownProperties.remove(entry.key);
            return null;
        }
    }

    /**
     * A map gives a child section. true gives an empty section with an empty context, while false
     * or no value gives null. Anything else throws.
     */
    public Configuration getSectionOrBoolean(String... keys) {
        var entry = getEntry(keys);
        if (entry == null) {
            return null;
        }
        if (entry.value instanceof Map m) {
            return new Configuration(m, childContext(entry.key));
        }
        if (entry.value instanceof Boolean bool) {
            return bool ? empty() : null;
        }
        throw new ConfigParserException("trying to parse a section for configuration key [" + entry.key + "] but got: " + entry.value, context);
    }

    /**
     * Run a given consumer for every subsection in the given configuration section.
     */
    public void forEachSection(BiConsumer<String, Configuration> sectionHandler) {
        Assert.notNull(sectionHandler, "sectionHandler must be provided");
        // Every top-level key is passed through getSection, so each is marked known and a non-map
        // value throws.
        for (var key : this.conf.keySet()) {
            sectionHandler.accept(key, getSection(key));
        }
    }

    /**
     * Run a given consumer for every string property in the given configuration section.
     */
    public void forEachString(BiConsumer<String, String> consumer) {
        Assert.notNull(consumer, "property consumer must be provided");
        for (var entry : this.conf.entrySet()) {
            // Suppliers are resolved before the type check; non-string values are skipped and no
            // key is marked known.
            var value = resolveValue(entry.getValue());
            if (value instanceof String s) {
                consumer.accept(entry.getKey(), s);
            }
        }
    }

    /**
     * Run a given consumer for every config property that has not yet been marked as known.
     * The given consumer is passed the property key and value.
     * Does not mark the properties as known.
     */
    public void forEachUnknownProperty(BiConsumer<String, Object> consumer) {
        Assert.notNull(consumer, "property consumer must be provided");
        for (var entry : this.conf.entrySet()) {
            // Checked against the known set as it is at the moment of the call, so unknown keys
            // are reported correctly only after all parsing reads.
            if (!knownProperties.contains(entry.getKey())) {
                consumer.accept(entry.getKey(), resolveValue(entry.getValue()));
            }
        }
    }

    /**
     * Returns map with all unknown properties and their values.
     * Does not mark the properties as known.
     *
     * @see #forEachUnknownProperty(BiConsumer)
     */
    public Map<String, Object> getUnknownProperties() {
        // Collected into a HashMap, so iteration order is not kept.
        var map = new HashMap<String, Object>();
        forEachUnknownProperty(map::put);
        return map;
    }

    /**
     * Alternative names for one option, tried in order by the getters; the first is used in
     * missing-value messages.
     */
    public record Keys(String[] keys) {
        public Keys {
            Assert.notEmpty(keys, "keys must not be empty");
        }

        public static Keys oneOf(String... keys) {
            return new Keys(keys);
        }
    }

    /**
     * Appends one key to a copy of this context, e.g. {"http"} plus "ssl" gives {"http", "ssl"}.
     */
    private String[] childContext(String key) {
        var result = Arrays.copyOf(this.context, this.context.length + 1);
        result[this.context.length] = key;
        return result;
    }
}
