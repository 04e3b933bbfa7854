/*
 * Immutable listing entry for an SMB share, holding a name, a size and the file attributes turned
 * into strings by CommonMethods.extractAttributes.
 */
package com.zenrelor.agent.smb.model;

import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.zenrelor.agent.smb.CommonMethods;

import java.util.Collection;

public record SmbSharedEntry(String name, long size, Collection<String> attributes) {

    public static SmbSharedEntry create(String name, long size, FileBasicInformation basicInfo) {
        return new SmbSharedEntry(name, size, CommonMethods.extractAttributes(basicInfo.getFileAttributes()));
    }
}
