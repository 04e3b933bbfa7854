/*
 * Holds one declared script parameter: its name, the schema published through the script DTO, and
 * an optional quote config applied when the value is substituted into a command. build parses one
 * raw element of the parameters list, and ScriptConfig reads the quote config when rendering
 * commands.
 */
package com.zenrelor.agent.script;

import com.zenrelor.agent.config.ConfigParserException;

import java.util.HashMap;
import java.util.Map;

public class ScriptParameterConfig {

    private String name;
    private ParameterSchemaConfig parameterSchemaConfig;
    private ParameterQuoteConfig parameterQuoteConfig;

    public ScriptParameterConfig(String name, ParameterSchemaConfig parameterSchemaConfig, ParameterQuoteConfig parameterQuoteConfig) {
        this.name = name;
        this.parameterSchemaConfig = parameterSchemaConfig;
        this.parameterQuoteConfig = parameterQuoteConfig;
    }

    /**
     * Requires a map with a string name. A missing quote key leaves quoting off, so values are
     * inserted verbatim. A missing schema is built from an empty map, and the schema builder also
     * receives the parameter name.
     */
    static ScriptParameterConfig build(Object rawConfig) {
        if (rawConfig == null) {
            throw new ConfigParserException("The parameter config must be defined");
        }

        if (rawConfig instanceof Map<?, ?>) {
            Map<String, Object> config = (Map<String, Object>) rawConfig;
            String name = ScriptConfigBuilder.getNotNullStringValue(config, "name", "parameter name");
            Object rawQuote = config.get("quote");
            ParameterQuoteConfig parameterQuoteConfig;
            if (rawQuote == null) {
                parameterQuoteConfig = null;
            } else {
                parameterQuoteConfig = ParameterQuoteConfig.build(rawQuote);
            }

            Object rawSchemaConfig = config.getOrDefault("schema", new HashMap<>());
            ParameterSchemaConfig schemaConfig = ParameterSchemaConfig.build(rawSchemaConfig, name);
            return new ScriptParameterConfig(name, schemaConfig, parameterQuoteConfig);
        }

        throw new ConfigParserException("The parameter config must be a map");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ParameterSchemaConfig getParameterSchemaConfig() {
        return parameterSchemaConfig;
    }

    public ParameterQuoteConfig getParameterQuoteConfig() {
        return parameterQuoteConfig;
    }

    public void setParameterQuoteConfig(ParameterQuoteConfig parameterQuoteConfig) {
        this.parameterQuoteConfig = parameterQuoteConfig;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ScriptParameterConfig{");
        sb.append("name='").append(name).append('\'');
        sb.append(", parameterSchemaConfig=").append(parameterSchemaConfig);
        sb.append(", parameterQuoteConfig=").append(parameterQuoteConfig);
        sb.append('}');
        return sb.toString();
    }
}
