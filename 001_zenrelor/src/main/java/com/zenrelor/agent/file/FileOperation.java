/*
 * Binds the body of a move request from snake_case JSON. path and new_path are both marked
 * not-null for bean validation, while an empty string still passes.
 */
package com.zenrelor.agent.file;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotNull;

/**
 * Request to move a file: path is the file, new_path the target file or folder, both relative to
 * the profile base.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FileOperation {
    @NotNull
    private String path;

    /**
     * Bound from the JSON name new_path through the snake_case strategy.
     */
    @NotNull
    private String newPath;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getNewPath() {
        return newPath;
    }

    public void setNewPath(String newPath) {
        this.newPath = newPath;
    }
}
