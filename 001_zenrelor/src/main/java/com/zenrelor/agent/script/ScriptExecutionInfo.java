/*
 * Mutable JSON body for script requests, bound by Jackson through its setters. The setters accept
 * any value; only validateId checks a field, and callers must call it themselves before relying on
 * scriptId.
 */
package com.zenrelor.agent.script;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * Request body of details, execute and async execute. JSON names are snake_case: script_id,
 * parameters (name to value), background and timeout (minutes, async runs only).
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ScriptExecutionInfo {

    private String scriptId;
    private Map<String, String> parameters;
    /**
     * Primitive, so an absent background key binds as false; timeout is an Integer and stays null
     * when not sent.
     */
    private boolean background;
    private Integer timeout;

    /**
     * Rejects a request without a script id.
     */
    public void validateId() {
        // hasText fails for null, for an empty string and for whitespace-only text, so an id of "
        // " is rejected just like a missing one.
        if (!StringUtils.hasText(scriptId)) {
            throw new IllegalArgumentException("Script id must be defined");
        }
    }

    public String getScriptId() {
        return scriptId;
    }

    public void setScriptId(String scriptId) {
        this.scriptId = scriptId;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    @Override
    public String toString() {
        // Prints every field, parameter values included, for example
        // ScriptExecutionInfo{scriptId='s1', parameters={a=1}, background=false, timeout=null}.
        final StringBuilder sb = new StringBuilder("ScriptExecutionInfo{");
        sb.append("scriptId='").append(scriptId).append('\'');
        sb.append(", parameters=").append(parameters);
        sb.append(", background=").append(background);
        sb.append(", timeout=").append(timeout);
        sb.append('}');
        return sb.toString();
    }
}
