/*
 * Binds the body of a delete-folder request from snake_case JSON, with a required path and a
 * recursive flag.
 */
package com.zenrelor.agent.file;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotNull;

/**
 * Request to delete a folder. Without recursive, only an empty folder is deleted.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class DeleteFolderOperation {
    @NotNull
    private String path;

    /**
     * A primitive, so an absent recursive binds as false and only an empty folder is deleted.
     */
    private boolean recursive;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }
}
