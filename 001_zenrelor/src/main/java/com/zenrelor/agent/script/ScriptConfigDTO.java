/*
 * Read-only view of one script's configuration for JSON output. The constructor sets every field,
 * there are no setters, and Jackson serializes it through the getters.
 */
package com.zenrelor.agent.script;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

/**
 * What list and details show of a script: its id, its name and the schemas of its parameters.
 * JSON names are snake_case: script_id, name, parameters.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ScriptConfigDTO {

    private String scriptId;
    private String name;
    private List<ParameterSchemaConfig> parameters;

    public ScriptConfigDTO(String scriptId, String name, List<ParameterSchemaConfig> parameters) {
        this.scriptId = scriptId;
        this.name = name;
        // The list is stored as given, not copied, so later changes to the caller's list show up
        // in this object and in its JSON.
        this.parameters = parameters;
    }

    public String getScriptId() {
        return scriptId;
    }

    public String getName() {
        return name;
    }

    public List<ParameterSchemaConfig> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        // Strings are quoted, and a null field still prints inside the quotes, so a missing name
        // appears as name='null'.
        final StringBuilder sb = new StringBuilder("ScriptConfigDTO{");
        sb.append("scriptId='").append(scriptId).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", parameters=").append(parameters);
        sb.append('}');
        return sb.toString();
    }
}
