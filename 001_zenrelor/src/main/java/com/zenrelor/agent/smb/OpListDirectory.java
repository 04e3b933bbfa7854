/*
 * Lists the entries of one directory on the share, turning each into a name, a size and a set of
 * attribute names, in the order the share returns them.
 */
package com.zenrelor.agent.smb;

import com.hierynomus.smbj.share.DiskShare;
import com.zenrelor.agent.smb.model.SmbSharedEntry;

import java.util.List;
import java.util.function.Function;

record OpListDirectory(String directoryPath)
		implements Function<DiskShare, List<SmbSharedEntry>> {

	@Override
	public List<SmbSharedEntry> apply(DiskShare share) {
		return share.list(directoryPath).stream()
				.map(x -> new SmbSharedEntry(x.getFileName(), x.getEndOfFile(), CommonMethods.extractAttributes(x.getFileAttributes())))
				.toList();
	}

}
