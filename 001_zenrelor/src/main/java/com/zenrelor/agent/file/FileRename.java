/*
 * Binds the body of a rename request from snake_case JSON, with path and new_name both marked
 * not-null for bean validation.
 */
package com.zenrelor.agent.file;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotNull;

/**
 * Request to rename a file in its own folder: path is the file, new_name its new name.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FileRename {
    @NotNull
    private String path;

    /**
     * A name alone, not a path, since the file stays in its own folder.
     */
    @NotNull
    private String newName;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }
}
