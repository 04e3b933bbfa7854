/*
 * Ensures a directory exists on the share, creating each missing level of its path, then returns
 * its attributes and timestamps. An existing directory is not touched; only its metadata is read.
 */
package com.zenrelor.agent.smb;

import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.smbj.share.DiskShare;
import com.zenrelor.agent.smb.model.SmbSharedEntryMetadata;

import java.util.function.Function;
import java.util.regex.Pattern;

record OpCreateDirectory(String directoryPath)
		implements Function<DiskShare, SmbSharedEntryMetadata> {

	/**
	 * Matches runs of either slash kind, so mixed or doubled separators split into single names.
	 */
	private static final Pattern PATH_DELIMITERS_PATTERN = Pattern.compile("\\\\+|/+");
	private static final char DELIMITER = '/';

	@Override
	public SmbSharedEntryMetadata apply(final DiskShare share) {
		final boolean exists = share.folderExists(directoryPath);
		if (!exists) {
			createAllNested(share);
		}
		// Runs in both cases, so the returned metadata reflects what is on the share after any
		// creation.
		final FileAllInformation allInfo = share.getFileInformation(directoryPath);
		final FileBasicInformation basicInfo = allInfo.getBasicInformation();
		return SmbSharedEntryMetadata.directory(directoryPath, CommonMethods.extractAttributes(basicInfo.getFileAttributes()), SmbSharedEntryMetadata.Timestamps.create(basicInfo));
	}

	/**
	 * Rebuilds the path one level at a time; for "a\\b/c" it checks "/a", then "/a/b", then
	 * "/a/b/c", calling mkdir only for the levels that are missing. Parents must exist before
	 * children, which is why the loop goes top-down.
	 */
	private void createAllNested(DiskShare share) {
		final StringBuilder currentPath = new StringBuilder();
		final String[] directoryNames = PATH_DELIMITERS_PATTERN.split(directoryPath);
		for (String name : directoryNames) {
			currentPath.append(DELIMITER).append(name);
			final String path = currentPath.toString();
			if (!share.folderExists(path)) {
				share.mkdir(path);
			}
		}
	}

}
