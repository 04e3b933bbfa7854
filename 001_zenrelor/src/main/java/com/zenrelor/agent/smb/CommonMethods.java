/*
 * Collects helpers shared by the SMB operation records: turning an attribute bit mask into names,
 * converting SMB file times to Instant, sorting strings, and opening a file on a DiskShare for
 * reading or writing. The open helpers are package-private, so only the operation classes use
 * them, always on a share they were handed for one call.
 */
package com.zenrelor.agent.smb;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msdtyp.FileTime;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CommonMethods {

	/**
	 * Cached once so each call to extractAttributes walks the same enum values without rebuilding
	 * the array.
	 */
	private static final List<FileAttributes> ALL_FILE_ATTRIBUTES = List.of(FileAttributes.values());

	private static final String ATTR_NAME_PREFIX = "FILE_ATTRIBUTE_";

	/**
	 * No create option needed.
	 */
	private static final Set<SMB2CreateOptions> WITHOUT_CREATE_OPTIONS = null;

	/**
	 * Tests every known attribute bit against the mask and keeps the name without its prefix; for
	 * example, 0x21 sets READONLY (0x1) and ARCHIVE (0x20), giving {"READONLY", "ARCHIVE"}. A mask
	 * of 0 yields an empty set, and the result cannot be modified.
	 */
	public static Set<String> extractAttributes(long fileAttributesMask) {
		final HashSet<String> set = new HashSet<>();
		for (final var attribute : ALL_FILE_ATTRIBUTES) {
			if ((attribute.getValue() & fileAttributesMask) != 0L) {
				set.add(attribute.name().replace(ATTR_NAME_PREFIX, ""));
			}
		}
		return Collections.unmodifiableSet(set);
	}


	/**
	 * Truncates the SMB time to whole milliseconds, so finer precision is dropped.
	 */
	public static Instant instant(FileTime fileTime) {
		return Instant.ofEpochMilli(fileTime.toEpochMillis());
	}

	public static List<String> sorted(Collection<String> collection) {
		// Null and empty input both give an empty immutable list rather than an error.
		if (collection == null || collection.isEmpty()) {
			return List.of();
		}
		return collection.stream().sorted().toList();
	}


	/**
	 * Existence is checked first so the error can say whether the path is missing or is a
	 * directory, instead of surfacing a raw open failure.
	 */
	static File openFileForRead(DiskShare share, String filePath) {
		final boolean fileExists = share.fileExists(filePath);
		if (!fileExists) {
			final var suffix = share.folderExists(filePath) ? "is a directory" : "does not exist";
			throw new SMBRuntimeException("Unable to read content from '" + filePath + "', because it " + suffix);
		}
		// FILE_OPEN opens only an existing file, and the share mode lets other readers open it at
		// the same time.
		return share.openFile(filePath, Set.of(AccessMask.FILE_READ_DATA), Set.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), Set.of(SMB2ShareAccess.FILE_SHARE_READ), SMB2CreateDisposition.FILE_OPEN, WITHOUT_CREATE_OPTIONS);
	}

	static File openFileForWrite(DiskShare share, String filePath) {
		// FILE_OPEN_IF opens the file or creates it if absent, without truncating it, so
		// positional writes keep the existing bytes around them.
		return share.openFile(filePath, Set.of(AccessMask.GENERIC_WRITE), Set.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), Set.of(SMB2ShareAccess.FILE_SHARE_WRITE), SMB2CreateDisposition.FILE_OPEN_IF, WITHOUT_CREATE_OPTIONS);
	}

}
