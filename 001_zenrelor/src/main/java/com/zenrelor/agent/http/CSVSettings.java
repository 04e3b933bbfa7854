/*
 * Holds CSV delimiter settings read from snake_case JSON and turns the line-delimiter keyword into
 * the actual characters to write.
 */
package com.zenrelor.agent.http;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import org.springframework.util.StringUtils;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CSVSettings {

    private String delimiter;
    private String lineDelimiter;

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getLineDelimiter() {
        return lineDelimiter;
    }

    public void setLineDelimiter(String lineDelimiter) {
        this.lineDelimiter = lineDelimiter;
    }

    /**
     * "CRLF" gives "\r\n" and "CR" gives "\r", ignoring case; null, empty or any other value,
     * including "LF", falls back to "\n".
     */
    public String getLineDelimiterString() {
        if (StringUtils.hasLength(lineDelimiter)) {
            if (lineDelimiter.equalsIgnoreCase("CRLF")) {
                return "\r\n";
            } else if (lineDelimiter.equalsIgnoreCase("CR")) {
                return "\r";
            }
        }
        return "\n";
    }
}
