/*
 * Binds the body of a folder listing request from snake_case JSON, with a required path, an
 * optional glob pattern and a recurse flag.
 */
package com.zenrelor.agent.file;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotNull;

/**
 * Request to list a folder. pattern is an optional glob; recurse walks the whole subtree instead
 * of the direct children only.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FolderQuery {
    @NotNull
    private String path;

    /**
     * Null when absent; the bean applies no default pattern.
     */
    private String pattern;

    /**
     * An absent recurse binds as false, which lists direct children only.
     */
    private boolean recurse;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean isRecurse() {
        return recurse;
    }

    public void setRecurse(boolean recurse) {
        this.recurse = recurse;
    }
}
