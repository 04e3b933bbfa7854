/*
 * JSON body carrying an upload id, its list of parts and an overwrite flag, bound with snake_case
 * property names. The three fields match the arguments of Uploads.finishUpload. Because overwrite
 * is a primitive, it reads false when it is absent from the JSON.
 */
package com.zenrelor.agent.file;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UploadSubmit {

    private String id;
    private List<UploadPartSubmit> parts;
    private boolean overwrite;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<UploadPartSubmit> getParts() {
        return parts;
    }

    public void setParts(List<UploadPartSubmit> parts) {
        this.parts = parts;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

}
