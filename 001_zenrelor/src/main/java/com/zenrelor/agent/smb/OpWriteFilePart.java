/*
 * Copies an input stream into a share file starting at a given offset, in chunks of up to 4 MiB,
 * and reports the offset and the byte count written. The file is opened or created without
 * truncation.
 */
package com.zenrelor.agent.smb;

import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.zenrelor.agent.smb.model.SmbWriteResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Function;

record OpWriteFilePart(String filePath, long offset, InputStream inputStream)
		implements Function<DiskShare, SmbWriteResult> {

	private static final int BUFFER_SIZE = 4 * 1024 * 1024;

	@Override
	public SmbWriteResult apply(DiskShare share) {
		// positional writes, starting at the given offset
		long position = offset;
		try (final var file = CommonMethods.openFileForWrite(share, filePath)) {
			final var buffer = new byte[BUFFER_SIZE];
			int bytesRead;
			// readNBytes fills the buffer unless the stream ends, and it returns 0 only at end of
			// stream, which ends the loop.
			while ((bytesRead = inputStream.readNBytes(buffer, 0, buffer.length)) > 0) {
				file.write(buffer, position, 0, bytesRead);
				// Flushing after every chunk pushes each chunk to the server before the next read
				// from the input.
				file.flush();
				position += bytesRead;
			}
			// The written length is position minus offset; for offset 10 and 5 MiB of input, there
			// are two chunks (4 MiB, then 1 MiB) and the length is 5 MiB.
			return new SmbWriteResult(filePath, offset, position - offset);
		} catch (IOException e) {
			final String msg = "Failed to upload file to '%s' with offset %d bytes. Stopped at byte: %d."
					.formatted(filePath, offset, position);
			throw new SMBRuntimeException(msg, e);
		}
	}

}
