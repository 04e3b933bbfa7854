/*
 * Parses a raw configuration section into a ScriptConfig. build reads the required name and turns
 * the optional parameters list into ScriptParameterConfig objects keyed by name. It then builds
 * the required command list, handing each part the set of declared parameter names. The static
 * getters check the presence and type of raw map values and turn mismatches into a
 * ConfigParserException whose message is built from the description.
 */
package com.zenrelor.agent.script;

import com.zenrelor.agent.config.ConfigParserException;
import com.zenrelor.agent.config.Configuration;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ScriptConfigBuilder {

    public static ScriptConfig build(String scriptId, Configuration config) {
        String name = config.getStringRequired("name", "script name must be defined");
        List<ScriptParameterConfig> parameterConfigs = buildParameters(config);
        // Collectors.toMap throws IllegalStateException when two parameters share a name.
        Map<String, ScriptParameterConfig> parameterConfigsByName = parameterConfigs.stream()
                .collect(Collectors.toMap(ScriptParameterConfig::getName, Function.identity()));
        List<CommandPartConfig> commandPartConfigs = buildCommandParts(config, parameterConfigsByName.keySet());

        return new ScriptConfig(scriptId, name, parameterConfigsByName, commandPartConfigs);
    }

    public static String getNotNullStringValue(Map<String, Object> config, String key, String description) {
        Object value = config.get(key);
        if (value == null) {
            throw new ConfigParserException(String.format("The %s must be defined", description));
        }
        if (!(value instanceof String)) {
            throw new ConfigParserException(String.format("The %s must be a string", description));
        }
        return (String) value;
    }

    /**
     * The type check uses exact class equality, so with an Integer default a configured Long is
     * rejected with "must be a integer".
     */
    public static Object getValueOrDefault(Map<String, Object> config, String key, String description, Object defaultValue) {
        Object value = config.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value.getClass().equals(defaultValue.getClass())) {
            return value;
        }
        throw new ConfigParserException(String.format("The %s must be a %s", description, defaultValue.getClass().getSimpleName().toLowerCase()));
    }

    public static <T> T getValueOrNull(Map<String, Object> config, String key, String description, Class<T> clazz) {
        return getValueOrNull(config, key, description, clazz, null);
    }

    /**
     * A value whose class is exactly clazz is returned as is. Otherwise the converter receives its
     * toString: a String "42" with clazz Integer and Integer::valueOf gives 42. Any converter
     * failure, and any mismatch when no converter is given, becomes a ConfigParserException.
     */
    public static <T> T getValueOrNull(Map<String, Object> config, String key, String description, Class<?> clazz, Function<String, T> converter) {
        Object value = config.get(key);
        if (value == null) {
            return null;
        }
        if (value.getClass().equals(clazz)) {
            return (T) value;
        }
        if (converter == null) {
            throw new ConfigParserException(String.format("The %s must be a %s", description, clazz.getSimpleName().toLowerCase()));
        }
        try {
            return converter.apply(value.toString());
        } catch (Exception e) {
            throw new ConfigParserException(String.format("Could not convert %s to %s", description, clazz.getSimpleName().toLowerCase()));
        }
    }

    public static List<ScriptParameterConfig> buildParameters(Configuration configMap) {
        Object parameters = configMap.get("parameters");
        // An absent parameters key means a script with no parameters, while a present value that
        // is not a list is rejected by buildList.
        if (parameters == null) {
            return Collections.emptyList();
        }
        return buildList(parameters, ScriptParameterConfig::build, "parameters config");
    }


    /**
     * Null and non-list inputs are rejected. Elements are passed to the builder in order, so the
     * result keeps the configured order.
     */
    public static <T> List<T> buildList(Object config, Function<Object, T> builder, String description) {
        if (config == null) {
            throw new ConfigParserException(String.format("The %s must be defined", description));
        }
        if (config instanceof List<?>) {
            List<Object> list = (List<Object>) config;
            return list.stream().map(builder).collect(Collectors.toList());
        }
        throw new ConfigParserException(String.format("The %s must be a list", description));
    }

    public static List<CommandPartConfig> buildCommandParts(Map<String, Object> configMap, Set<String> parameters) {
        Object command = configMap.get("command");
        // Unlike parameters, the command key is required, because buildList rejects null.
        return buildList(command, commandPart -> CommandPartConfig.build(commandPart, parameters), "command config");
    }
}
