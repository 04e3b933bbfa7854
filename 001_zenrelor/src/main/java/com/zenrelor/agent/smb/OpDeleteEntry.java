/*
 * Deletes a file or a directory at a path and returns minimal metadata naming what was removed.
 * Files are checked first, then directories; anything else is an error.
 */
package com.zenrelor.agent.smb;

import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.share.DiskShare;
import com.zenrelor.agent.smb.model.SmbSharedEntryMetadata;

import java.util.function.Function;

record OpDeleteEntry(String path, boolean recursive)
		implements Function<DiskShare, SmbSharedEntryMetadata> {

	@Override
	public SmbSharedEntryMetadata apply(final DiskShare share) {
		if (share.fileExists(path)) {
			share.rm(path);
			// The entry is gone, so only its path and kind are reported, with a size of zero and
			// no attributes or timestamps.
			return SmbSharedEntryMetadata.file(path, 0L, null, null);
		}
		if (share.folderExists(path)) {
			// With recursive false, only an empty directory can be removed.
			share.rmdir(path, recursive);
			return SmbSharedEntryMetadata.directory(path, null, null);
		}
		throw new SMBRuntimeException("Unable to delete entry at '" + path + "', because it does not exist");
	}

}
