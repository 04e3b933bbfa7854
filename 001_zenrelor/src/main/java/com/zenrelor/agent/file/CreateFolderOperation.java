/*
 * Request to create a folder, bound from JSON as parent_folder and folder_path. Bean validation
 * requires folderPath, while parentFolder may be absent.
 */
package com.zenrelor.agent.file;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotNull;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateFolderOperation {
    private String parentFolder;

    @NotNull
    private String folderPath;

    public String getParentFolder() {
        return parentFolder;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setParentFolder(String parentFolder) {
        this.parentFolder = parentFolder;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }
}
