/*
 * Parses one command part from configuration. The part is either a plain template string or a map
 * with a required value and an optional if. It is accepted only when every Mustache tag in the
 * template, plus the if name, is among the declared parameters. Tags are found by compiling the
 * template with the shared factory in ScriptConfig and walking the resulting code tree
 * depth-first.
 */
package com.zenrelor.agent.script;

import com.github.mustachejava.Code;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheException;
import com.zenrelor.agent.config.ConfigParserException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandPartConfig {

    private String value;
    /**
     * Holds the parameter name given under the if key, or null for an unconditional part.
     */
    private String iff;

    public CommandPartConfig(String value, String iff) {
        this.value = value;
        this.iff = iff;
    }

    /**
     * Null input and types other than a string or a map fail at once. Every accepted part is then
     * checked against the declared names: with parameters {name}, "echo {{name}}" passes, while
     * "echo {{other}}" fails with Parameter 'other' is not defined.
     */
    public static CommandPartConfig build(Object rawConfig, Set<String> parameters) {
        if (rawConfig == null) {
            throw new ConfigParserException("The command part config must be defined");
        }

        CommandPartConfig result;

        if (rawConfig instanceof String strValue) {
            result = new CommandPartConfig(strValue, null);
        } else if (rawConfig instanceof Map<?, ?> rawMap) {
            var config = (Map<String, Object>) rawMap;
            String value = ScriptConfigBuilder.getNotNullStringValue(config, "value", "command part 'value' property");
            String iff = ScriptConfigBuilder.getValueOrNull(config, "if", "command part 'if' property", String.class);
            result = new CommandPartConfig(value, iff);
        } else {
            throw new ConfigParserException("The command part config must be a string or a map");
        }

        checkIfParametersAreDefined(result, parameters);
        return result;
    }

    /**
     * The if name is checked like a template tag. With value "run" and if verbose, the part fails
     * unless verbose is declared. Tags that repeat are simply checked again.
     */
    public static void checkIfParametersAreDefined(CommandPartConfig commandPartConfig, Set<String> definedParameters) {
        var parameters = buildMustacheTemplateParameters(commandPartConfig.getValue());
        if (commandPartConfig.getIff() != null) {
            parameters.add(commandPartConfig.getIff());
        }

        for (String parameter : parameters) {
            if (!definedParameters.contains(parameter)) {
                throw new ConfigParserException(String.format("Parameter '%s' is not defined", parameter));
            }
        }
    }

    /**
     * A template that Mustache cannot compile becomes a ConfigParserException naming the template,
     * so callers handle a single exception type. The list returned is mutable, which lets
     * checkIfParametersAreDefined append the if name.
     */
    public static List<String> buildMustacheTemplateParameters(String template) {
        var parameters = new ArrayList<String>();

        Mustache mustache;
        try {
            mustache = ScriptConfig.mustacheFactory.compile(new StringReader(template), null);
        } catch (MustacheException e) {
            throw new ConfigParserException(String.format(
                    "Mustache template '%s' is invalid",
                    template
            ));
        }

        buildMustacheTemplateParameters(mustache, parameters);

        return parameters;
    }

    // Collects the names of all tags in the template tree, recursively.
    public static void buildMustacheTemplateParameters(Code code, List<String> result) {
        // Each parent's name is added before its children are visited, so a section name comes
        // before the tags inside it. Nodes without a name add nothing, but their children are
        // still searched.
        if (code.getName() != null) {
            result.add(code.getName());
        }
        if (code.getCodes() != null) {
            for (Code childCode : code.getCodes()) {
                buildMustacheTemplateParameters(childCode, result);
            }
        }
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getIff() {
        return iff;
    }

    public void setIff(String iff) {
        this.iff = iff;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CommandPartConfig{");
        sb.append("value='").append(value).append('\'');
        sb.append(", iff='").append(iff).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
