/*
 * Copies a byte range of a share file into a caller's stream in chunks of at most 4 MiB and
 * returns the position after the last byte copied. It stops early at end of file.
 */
package com.zenrelor.agent.smb;

import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Function;

record OpReadFilePart(String filePath, long offset, int length, OutputStream output)
		implements Function<DiskShare, Long> {

	private static final int BUFFER_SIZE = 4 * 1024 * 1024;

	/**
	 * @return the file position right after the last byte read
	 */
	@Override
	public Long apply(DiskShare share) {
		long position = offset;
		try (final var file = CommonMethods.openFileForRead(share, filePath)) {
			int remaining = length;
			final var buffer = new byte[BUFFER_SIZE];
			int bytesRead;
			// Each round reads min(4 MiB, remaining); for a 105-byte file with offset 100 and
			// length 10, one read returns 5 bytes, the next returns less than 1, and 105 is
			// returned.
			while (remaining > 0) {
				bytesRead = file.read(buffer, position, 0, Math.min(buffer.length, remaining));
				if (bytesRead < 1) {
					break;
				}
				output.write(buffer, 0, bytesRead);
				position += bytesRead;
				remaining -= bytesRead;
			}
		} catch (IOException e) {
			final String msg = "Failed to read file from '%s' with (offset, length)=(%d, %d) bytes. Stopped at byte: %d."
					.formatted(filePath, offset, length, position);
			throw new SMBRuntimeException(msg, e);
		}
		return position;
	}

}
