/*
 * Turns one script's configuration into the argument list of a process. Each command part is a
 * Mustache template. substituteParameters rejects unknown parameter names and skips a part whose
 * iff parameter is empty. It then quotes each value by its parameter's quote config and renders
 * the template without HTML escaping. buildProcessExecutionArguments applies this to every part in
 * order, and buildExampleProcessExecutionArguments feeds it placeholder values. buildDTO exposes
 * the parameter schemas.
 */
package com.zenrelor.agent.script;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheException;
import com.github.mustachejava.MustacheFactory;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;

public class ScriptConfig {
    private String scriptId;
    private String name;
    private Map<String, ScriptParameterConfig> parameterConfigsByName;
    private List<CommandPartConfig> commandPartConfigs;

    public ScriptConfig(String scriptId, String name, Map<String, ScriptParameterConfig> parameterConfigsByName,
            List<CommandPartConfig> commandPartConfigs) {
        this.scriptId = scriptId;
        this.name = name;
        this.parameterConfigsByName = parameterConfigsByName;
        this.commandPartConfigs = commandPartConfigs;
    }


    /**
     * Shared by all scripts. Overriding encode writes each value verbatim, because the default
     * factory HTML-escapes {{var}} output, which would alter command arguments.
     */
    public static final MustacheFactory mustacheFactory = new DefaultMustacheFactory() {
        @Override
        public void encode(String value, Writer writer) {
            try {
                writer.write(value);
            } catch (IOException e) {
                throw new MustacheException();
            }
        }
    };

    /**
     * Example with quote " and escape \: a"b\c first becomes a"b\\c, then a\"b\\c, and is returned
     * as "a\"b\\c". When the escape equals the quote, as with ' and ', the doubling step is
     * skipped. That way a'b becomes a''b only once and is returned as 'a''b' rather than having
     * its quotes doubled twice. A null config returns the value unchanged.
     */
    public static String quoteIfNeeded(String parameterValue, ParameterQuoteConfig parameterQuoteConfig) {
        if (parameterQuoteConfig == null) {
            return parameterValue;
        }
        if (!parameterQuoteConfig.getEscapeChar().equals(parameterQuoteConfig.getQuoteToEscape())) {
            parameterValue = parameterValue.replace(parameterQuoteConfig.getEscapeChar(), parameterQuoteConfig.getEscapeChar() + parameterQuoteConfig.getEscapeChar());
        }
        parameterValue = parameterValue.replace(parameterQuoteConfig.getQuoteToEscape(), parameterQuoteConfig.getEscapeChar() + parameterQuoteConfig.getQuoteToEscape());
        return parameterQuoteConfig.getStartQuote() + parameterValue + parameterQuoteConfig.getEndQuote();
    }

    /**
     * Returns null when the part is conditional and its iff parameter is missing or empty;
     * buildProcessExecutionArguments drops such parts.
     */
    public String substituteParameters(CommandPartConfig commandPartConfig, Map<String, String> parameters) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        // Every given name is checked before anything else, so one unknown name fails the call
        // even when this part does not use it.
        parameters.keySet().forEach(parameter -> {
            if (!parameterConfigsByName.containsKey(parameter)) {
                throw new IllegalArgumentException("Unknown parameter " + parameter);
            }
        });
        if (commandPartConfig.getIff() != null) {
            // it means we have IF
            String ifValue = parameters.get(commandPartConfig.getIff());
            if (StringUtils.isEmpty(ifValue)) {
                return null;
            }
        }
        StringWriter writer = new StringWriter();
        // let's just quote if needed
        Map<String, String> quotedIfNeededParameters = parameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                    // Every key passed the check above, so this lookup always finds a config.
                    ScriptParameterConfig parameterConfig = parameterConfigsByName.get(entry.getKey());
                    return quoteIfNeeded(entry.getValue(), parameterConfig.getParameterQuoteConfig());
                }));
        try {
            // The template is compiled again on every call, using the script name as its template
            // name.
            Mustache commandMustache = mustacheFactory.compile(new StringReader(commandPartConfig.getValue()), name);
            commandMustache.execute(writer, quotedIfNeededParameters).flush();
        } catch (IOException e) {
            throw new ScriptExecutionException(e.getMessage());
        }
        return writer.toString();
    }

    /**
     * Yields one argument per command part, in list order; parts skipped by their iff condition
     * leave no empty argument behind.
     */
    public List<String> buildProcessExecutionArguments(Map<String, String> parameters) {
        return commandPartConfigs.stream()
                .map(command -> substituteParameters(command, parameters))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Each declared parameter gets a non-empty value such as port_VALUE, so every conditional part
     * shows up in the example.
     */
    public List<String> buildExampleProcessExecutionArguments() {
        Map<String, String> exampleParameters = parameterConfigsByName.keySet().stream()
                .collect(Collectors.toMap(parameter -> parameter, parameter -> parameter + "_VALUE"));
        return buildProcessExecutionArguments(exampleParameters);
    }

    /**
     * Schemas follow the iteration order of the parameter map, not necessarily the order of
     * declaration.
     */
    public ScriptConfigDTO buildDTO() {
        return new ScriptConfigDTO(scriptId, name,
                parameterConfigsByName.entrySet().stream()
                        .map(entry -> entry.getValue().getParameterSchemaConfig())
                        .collect(Collectors.toList()));
    }

    public String getScriptId() {
        return scriptId;
    }

    public void setScriptId(String scriptId) {
        this.scriptId = scriptId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, ScriptParameterConfig> getParameterConfigsByName() {
        return parameterConfigsByName;
    }

    public void setParameterConfigsByName(Map<String, ScriptParameterConfig> parameterConfigsByName) {
        this.parameterConfigsByName = parameterConfigsByName;
    }

    public List<CommandPartConfig> getCommandPartConfigs() {
        return commandPartConfigs;
    }

    public void setCommandPartConfigs(List<CommandPartConfig> commandPartConfigs) {
        this.commandPartConfigs = commandPartConfigs;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ScriptConfig{");
        sb.append("scriptId='").append(scriptId).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", parameterConfigsByName=").append(parameterConfigsByName);
        sb.append(", commandPartConfigs=").append(commandPartConfigs);
        sb.append('}');
        return sb.toString();
    }
}
