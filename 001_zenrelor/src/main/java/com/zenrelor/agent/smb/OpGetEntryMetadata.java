/*
 * Looks up one path on the share and returns its kind, size, attribute names and timestamps,
 * failing if nothing exists there.
 */
package com.zenrelor.agent.smb;

import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.share.DiskShare;
import com.zenrelor.agent.smb.model.SmbSharedEntryMetadata;

import java.util.function.Function;

record OpGetEntryMetadata(String path)
		implements Function<DiskShare, SmbSharedEntryMetadata> {

	@Override
	public SmbSharedEntryMetadata apply(DiskShare share) {
		final boolean isFile = share.fileExists(path);
		// The folder check is skipped when the path is already known to be a file, saving a round
		// trip.
		final boolean isFolder = !isFile && share.folderExists(path);
		if (isFile || isFolder) {
			final FileAllInformation allInfo = share.getFileInformation(path);
			final FileBasicInformation basicInfo = allInfo.getBasicInformation();
			// Directories report size 0; for files the size is the end-of-file position from the
			// standard information, such as 1024 for a 1 KiB file.
			return new SmbSharedEntryMetadata(path, isFolder ? "directory" : "file",
					isFolder ? 0L : allInfo.getStandardInformation().getEndOfFile(),
					CommonMethods.extractAttributes(basicInfo.getFileAttributes()), SmbSharedEntryMetadata.Timestamps.create(basicInfo));
		}
		throw new SMBRuntimeException("File system entry not found at: " + path);
	}


}
