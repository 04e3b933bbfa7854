/*
 * Carries one remote file or folder's attributes as built by SftpProfile; Jackson writes its
 * components under snake_case names, with atime and mtime as the integer seconds SFTP reports.
 */
package com.zenrelor.agent.sftp;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record SftpFileMetadata(
        String name,
        String path,
        long size,
        String owner,
        String group,
        int permissions,
        int atime,
        int mtime,
        boolean regular,
        boolean directory,
        boolean symlink) {
}
