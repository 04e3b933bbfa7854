/*
 * Describes one entry on an SMB share: its path, whether it is a directory or a file, its size,
 * its sorted attributes and four timestamps. The factories fix the kind string and pass attributes
 * through CommonMethods.sorted, while Timestamps.create converts the four times from a
 * FileBasicInformation with CommonMethods.instant.
 */
package com.zenrelor.agent.smb.model;

import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.zenrelor.agent.smb.CommonMethods;

import java.time.Instant;
import java.util.Collection;
import java.util.Set;

public record SmbSharedEntryMetadata(String path, String kind, long size, Collection<String> attr,
                                     Timestamps time) {

    public static SmbSharedEntryMetadata directory(String path, Set<String> attr, Timestamps time) {
        // Directories always get size 0, whatever the caller knows.
        return new SmbSharedEntryMetadata(path, "directory", 0, CommonMethods.sorted(attr), time);
    }

    public static SmbSharedEntryMetadata file(String path, long size, Set<String> attr,
                                              Timestamps time) {
        return new SmbSharedEntryMetadata(path, "file", size, CommonMethods.sorted(attr), time);
    }

    public record Timestamps(Instant creation, Instant change, Instant write, Instant access) {
        public static Timestamps create(FileBasicInformation basicInfo) {
            return new Timestamps(CommonMethods.instant(basicInfo.getCreationTime()),
                    CommonMethods.instant(basicInfo.getChangeTime()),
                    CommonMethods.instant(basicInfo.getLastWriteTime()),
                    CommonMethods.instant(basicInfo.getLastAccessTime()));
        }
    }
}
