/*
 * FileMetadata built from a root and a file path, plus an existed flag set by whoever creates it,
 * serialised under the snake_case property "existed".
 */
package com.zenrelor.agent.file;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.nio.file.Path;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UploadedFileMetadata extends FileMetadata {

    private final boolean existed;

    public UploadedFileMetadata(Path root, Path file, boolean existed) {
        super(root, file);
        this.existed = existed;
    }

    public boolean isExisted() {
        return existed;
    }

}
