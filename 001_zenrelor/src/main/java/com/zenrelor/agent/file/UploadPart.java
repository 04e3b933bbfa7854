/*
 * Spools an incoming stream into a randomly named file under a caller-given directory and hashes
 * it with SHA-256 while writing. It then keeps the file's path, hex checksum, on-disk size and a
 * caller-supplied offset. uploadFrom is the only way to build an instance. copyTo later streams
 * the spooled bytes into another channel, and close deletes the file, so each instance owns its
 * file until it is closed. The offset is only stored and returned by getOffset.
 */
package com.zenrelor.agent.file;

import com.zenrelor.agent.Utils;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadPart implements Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(UploadPart.class);

    private final Path path;
    private final String checksum;
    private final long size;
    private final long offset;

    private UploadPart(Path path, String checksum, long size, long offset) {
        this.path = Objects.requireNonNull(path, "path is empty");
        this.checksum = Objects.requireNonNull(checksum, "checksum is empty");
        this.size = size;
        this.offset = offset;
    }

    /**
     * Spools the input stream into a temporary file and returns a descriptor. Should be reasonably atomic in case of exceptions, but
     * the input stream is not closed.
     */
    public static UploadPart uploadFrom(Path rootPath, InputStream input, long offset) throws IOException {
        Objects.requireNonNull(rootPath, "path is empty");
        Objects.requireNonNull(input, "input is empty");

        // The file name is a key from Utils.generateRandomKey, resolved inside rootPath.
        var pathToUpload = rootPath.resolve(Utils.generateRandomKey());
        MessageDigest md5;
        try {
            // The checked NoSuchAlgorithmException is rethrown as an unchecked exception, so
            // callers only deal with IOException.
            md5 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Missing message digest", e);
        }

        String checksum;
        try (var output = new FileOutputStream(pathToUpload.toFile());
                var digest = new DigestOutputStream(output, md5)) {
            input.transferTo(digest);
            // Hex.encodeHexString gives lowercase hex, so a SHA-256 checksum is always 64
            // characters.
            checksum = Hex.encodeHexString(digest.getMessageDigest().digest());
            LOG.debug("Processed {} with checksum of {}", pathToUpload, checksum);
        } catch (IOException ioException) {
            LOG.debug("Destroying upload part after failure {}", pathToUpload);
            try {
                Files.deleteIfExists(pathToUpload);
            } catch (IOException destroyException) {
                destroyException.addSuppressed(ioException);
                throw destroyException;
            }
            throw ioException;
        }

        if (!Files.exists(pathToUpload)) {
            throw new IllegalStateException("Path does not exist after writing " + pathToUpload);
        }

        // Size is read back from disk after both streams are closed, so it counts the flushed
        // bytes.
        long size = Files.size(pathToUpload);
        return new UploadPart(pathToUpload, checksum, size, offset);
    }

    public Path getPath() {
        return path;
    }

    public String getChecksum() {
        return checksum;
    }

    public long getSize() {
        return size;
    }

    public long getOffset() {
        return offset;
    }

    /**
     * Copies the whole file into dest at dest's current position, at most 10 MiB per transferTo
     * call, advancing pos by the count each call returns; for example, a 25 MiB part needs at
     * least three calls. Only the source channel is closed; dest stays open for the caller.
     */
    public void copyTo(FileChannel dest) throws IOException {
        try (var source = FileChannel.open(path, StandardOpenOption.READ)) {
            for (long pos = 0; pos < size; pos += source.transferTo(pos, 10 * 1024 * 1024, dest))
                ;
        }
    }

    @Override
    public void close() throws IOException {
        Files.deleteIfExists(path);
    }

}
