/*
 * Immutable file entry serialized to JSON with snake_case names; mtime is epoch seconds or null.
 */
package com.zenrelor.agent.ftp;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record FtpFileMetadata(
    String name,
    long size,
    String owner,
    String group,
    String permissions,
    Long mtime,
    boolean directory
) {}
