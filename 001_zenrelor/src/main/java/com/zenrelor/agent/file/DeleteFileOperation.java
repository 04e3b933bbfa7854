/*
 * Binds the body of a delete-file request from snake_case JSON; bean validation flags a missing or
 * null path.
 */
package com.zenrelor.agent.file;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotNull;

/**
 * Request to delete a file; path is required under bean validation.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class DeleteFileOperation {
    @NotNull
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
