/*
 * Binds one uploaded part's number and checksum to and from snake_case JSON.
 */
package com.zenrelor.agent.file;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * A part number with the checksum of its bytes. The upload part route returns one, and the client
 * lists them all again to complete the upload.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UploadPartSubmit {

    /**
     * Integer, so a part left out of the JSON stays null instead of 0.
     */
    private Integer part;
    private String checksum;

    /**
     * The no-argument constructor lets Jackson create the bean before setting its fields.
     */
    public UploadPartSubmit() {
    }

    public UploadPartSubmit(Integer part, String checksum) {
        this.part = part;
        this.checksum = checksum;
    }

    public Integer getPart() {
        return part;
    }

    public void setPart(Integer part) {
        this.part = part;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }
}
