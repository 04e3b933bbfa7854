/*
 * Tracks one multipart upload whose parts are stored as files under an assembly directory.
 * uploadPart writes the data of each part and records it by part number. verify checks a client's
 * submitted list against the stored parts and confirms that they cover a contiguous range from
 * offset 0. assemble then writes the parts in offset order into the target file, or into a free
 * sibling name when overwrite is false. isExpired measures idle time from the latest activity, and
 * destroy removes the assembly directory.
 */
package com.zenrelor.agent.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadContext {

    private static final Logger LOG = LoggerFactory.getLogger(UploadContext.class);

    private final String id;
    private final Path assemblyPath;
    private final Path targetPath;
    private final Instant dateCreated;
    /**
     * Keyed by part number, and concurrent so that parts can be uploaded in parallel.
     */
    private final ConcurrentMap<Integer, UploadPart> parts = new ConcurrentHashMap<>();

    public UploadContext(String id, Path assemblyPath, Path targetPath) {
        this.id = id;
        this.assemblyPath = assemblyPath;
        this.targetPath = targetPath;
        this.dateCreated = Instant.now();
    }

    public String getId() {
        return id;
    }

    private static Instant getLastModifiedFor(Path path) {
        try {
            return Files.getLastModifiedTime(path).toInstant();
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read last modified time " + path, e);
        }
    }

    /**
     * Takes the latest of the creation instant, the directory's modified time and each part file's
     * modified time. The upload is expired only when that instant plus ttl is strictly before now:
     * with a ttl of 30 minutes, 31 idle minutes expire it and exactly 30 do not.
     */
    public boolean isExpired(Instant now, Duration ttl) {
        try (var files  = Files.list(assemblyPath)) {
            Instant lastModifiedTime = Stream.concat(
                    Stream.of(dateCreated, getLastModifiedFor(assemblyPath)),
                    files.map(UploadContext::getLastModifiedFor)
            ).max(Comparator.naturalOrder()).orElseThrow();
            return lastModifiedTime.plus(ttl).isBefore(now);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to list assembly path " + assemblyPath, e);
        }
    }

    public Path getTargetPath() {
        return targetPath;
    }

    public UploadPart uploadPart(int partNo, long offset, InputStream input) throws IOException {
        // The part data is written to disk before the map is touched, so a rejected part has still
        // been written.
        UploadPart newPart = UploadPart.uploadFrom(assemblyPath, input, offset);
        // compute runs atomically for each partNo. The same partNo with the same offset replaces
        // the stored part, and a different offset throws, which leaves the mapping unchanged.
        return parts.compute(partNo, (key, existingPart) -> {
            if (existingPart != null && existingPart.getOffset() != newPart.getOffset()) {
                throw new UploadException("You cannot override part (" + partNo + ") with different offset");
            }
            return newPart;
        });
    }

    public void verify(List<UploadPartSubmit> parts) {
        // The submitted list must have exactly as many entries as the stored parts.
        if (parts.size() != this.parts.size()) {
            throw new UploadException("Not enough parts for upload, expected " + this.parts.size());
        }
        for (var submit : parts) {
            UploadPart myPart = this.parts.get(submit.getPart());
            if (myPart == null) {
                throw new UploadException("No matching part no [" + submit.getPart() + "]");
            }
            if (!myPart.getChecksum().equals(submit.getChecksum())) {
                throw new UploadException("Checksum failed for part [" + submit.getPart() + "]");
            }
        }
        // Walks the parts as a chain from offset 0. For example, part 1 at offset 0 with size 5
        // and part 2 at offset 5 with size 3 give 0 → 5 → 8 and succeed. A gap or overlap leaves
        // no part at the current offset and throws. Each step scans the remaining parts.
        long offset = 0;
        Map<Integer, UploadPart> partsRemaining = new HashMap<>(this.parts);
        LOG.debug("Verifying upload parts: {} total", partsRemaining.size());
        while (!partsRemaining.isEmpty()) {
            Integer partId = null;
            for (var entry : partsRemaining.entrySet()) {
                if (entry.getValue().getOffset() == offset) {
                    partId = entry.getKey();
                    LOG.debug("[{} => (offset {}, size {}, checksum {})]",
                            partId, entry.getValue().getOffset(), entry.getValue().getSize(), entry.getValue().getChecksum());
                    break;
                }
            }
            if (partId == null) {
                throw new UploadException("No matching upload part for upload id " + id + " and offset " + offset);
            }
            offset += partsRemaining.remove(partId).getSize();
        }
    }

    public Path assemble(boolean overwrite) {
        long offset = 0;
        // When overwrite is false, generateNewPath picks an unused name if the target exists.
        Path finalPath = overwrite ? targetPath : generateNewPath(targetPath);
        Map<Integer, UploadPart> partsRemaining = new HashMap<>(this.parts);
        // CREATE with TRUNCATE_EXISTING means any existing content at finalPath is replaced.
        try (FileChannel destination = FileChannel.open(finalPath, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE)) {
            // Uses the same offset chain as verify; a missing offset throws partway through the
            // write.
            while (!partsRemaining.isEmpty()) {
                Integer partId = null;
                for (var entry : partsRemaining.entrySet()) {
                    if (entry.getValue().getOffset() == offset) {
                        partId = entry.getKey();
                        break;
                    }
                }
                if (partId == null) {
                    throw new UploadException("No matching upload part for upload id " + id + " and offset " + offset);
                }
                // Each part is removed from the working map and closed once its bytes are copied.
                try (var part = partsRemaining.remove(partId)) {
                    part.copyTo(destination);
                    offset += part.getSize();
                }
            }
            LOG.debug("Upload finished: {} size {} bytes.", this.targetPath, offset);
            return finalPath;
        } catch (IOException e) {
            throw new UploadException("Failed to flush the uploaded file", e);
        }
    }

    /**
     * Recursively deletes the assembly directory and any part files in it; failure becomes an
     * UploadException.
     */
    public void destroy() {
        try {
            FileUtils.deleteDirectory(this.assemblyPath.toFile());
        } catch (IOException e) {
            throw new UploadException("Failed to cleanup upload context", e);
        }
    }

    /**
     * A lazy base followed by an optional dot plus alphanumerics at the end: "report.csv" gives
     * "report" and ".csv", "archive.tar.gz" gives "archive.tar" and ".gz", and "README" gives
     * "README" with no extension.
     */
    private final static Pattern FILE_OVERWRITE_PATTERN = Pattern.compile("(.+?)(\\.\\p{Alnum}+)?$");

    /**
     * Returns the path unchanged if nothing exists there. Otherwise it tries base_1 through
     * base_99 with the extension in the same directory: if "report.csv" and "report_1.csv" both
     * exist, the result is "report_2.csv". When all 99 are taken it throws IllegalStateException.
     */
    public static Path generateNewPath(Path path) {
        if (!Files.exists(path)) {
            return path;
        }
        var m = FILE_OVERWRITE_PATTERN.matcher(path.getFileName().toString());
        String base;
        String ext;
        if (!m.matches()) {
            // If the name does not match, the whole path string is used as the base, with an empty
            // extension.
            base = path.toString();
            ext = "";
        } else {
            base = m.group(1);
            if (m.group(2) != null) {
                ext = m.group(2);
            } else {
                ext = "";
            }
        }
        for (int i = 1; i < 100; i++) {
            Path newPath = path.getParent().resolve(base + "_" + i + ext);
            if (!Files.exists(newPath)) {
                return newPath;
            }
        }
        throw new IllegalStateException("Failed to generate new overwrite path for: " + path);
    }

}
