/*
 * Manages a directory that holds staging files and subdirectories. The constructor creates the
 * directory, or empties it if it exists, and registers disk-space metrics for it. newStagingFile
 * only picks a free random name. Closing a StagingFile deletes it at once or calls
 * scheduleFileDeletion, which deletes it later on a single daemon thread. fileSize and download
 * accept only names directly under the root. cleanUp stops the scheduler and removes the whole
 * directory.
 */
package com.zenrelor.agent.file;

import com.zenrelor.agent.Utils;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.binder.system.DiskSpaceMetrics;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.FileSystemUtils;

/**
 * Temporary workspace for staging files and subdirectories.
 * Staging files kept after close are deleted 2 hours later.
 */
public class StagingArea {

    private static final Logger LOG = LoggerFactory.getLogger(StagingArea.class);

    /**
     * Two hours is 7,200,000 milliseconds.
     */
    private static final long FILE_KEEP_MILLIS = TimeUnit.MILLISECONDS.convert(2, TimeUnit.HOURS);
    private final Path root;

    /**
     * A daemon thread, so pending deletions do not keep the JVM alive.
     */
    private final ScheduledExecutorService executorService =
            Executors.newSingleThreadScheduledExecutor((r) -> {
                Thread t = new Thread(r, "staging-area-gc");
                t.setDaemon(true);
                return t;
            });

    public StagingArea(@Nullable String root) {
        this(root, null);
    }

    public StagingArea(@Nullable String root, @Nullable String subroot) {
        // The subroot is normalized so that it forms a single directory name.
        this.root = getOrCreateStagingRoot(root, normalize(subroot));
        new DiskSpaceMetrics(this.root.toFile()).bindTo(Metrics.globalRegistry);
        LOG.info("Using staging area at [{}]", this.root);
    }

    /**
     * Turns separators and spaces into underscores, for example "team a/b:c" becomes "team_a_b_c";
     * null stays null.
     */
    private static String normalize(String s) {
        return s == null ? s : s.replace(' ', '_')
                .replace('/', '_')
                .replace('\\', '_')
                .replace(':', '_')
                .replace(';', '_');
    }

    public StagingFile newStagingFile(String suffix) {
        Assert.notNull(suffix, "suffix must not be null");
        String id;
        Path path;
        // Draws random keys until id plus suffix names no existing entry; the file itself is not
        // created here.
        do {
            id = Utils.generateRandomKey();
            path = root.resolve(id + suffix);
        } while (Files.exists(path));
        // The relative path is just the file name, because staging files sit directly in the root.
        return new StagingFile(id, path, id + suffix, this::scheduleFileDeletion);
    }

    public StagingFile newStagingFile() {
        return newStagingFile("");
    }

    public Path createSubDirectory(String name) {
        Assert.hasLength(name, "Directory name must not be blank");
        // The normalized path must stay inside the root, so a name such as "../x" fails the Assert
        // with IllegalArgumentException.
        Path path = root.resolve(name).toAbsolutePath().normalize();
        Assert.isTrue(!root.relativize(path).startsWith(".."), "Subdirectory must be under the staging root");
        // An existing directory of that name is deleted with its contents and created again empty.
        doCreateDirectory(path);
        return path;
    }

    public long fileSize(String name) {
        try {
            Path target = pathFor(name);
            if (!Files.isRegularFile(target)) {
                throw new FilesystemException(name, "Not a regular file");
            }
            return Files.size(target);
        } catch (IOException e) {
            throw new FilesystemException(name, e);
        }
    }

    public long download(String name, ByteRange range, OutputStream output) {
        Assert.notNull(range, "ByteRange not provided");
        try {
            Path target = pathFor(name);
            if (!Files.isRegularFile(target)) {
                throw new FilesystemException(name, "Not a regular file");
            }
            // ByteRange decides which part of the channel is read and how it is copied; the
            // returned count is what copy reports.
            try (var ch = FileChannel.open(target, StandardOpenOption.READ)) {
                FileChannel sourceChannel = range.channel(ch);
                try (var input = Channels.newInputStream(sourceChannel)) {
                    return range.copy(input, output);
                }
            }
        } catch (IOException e) {
            throw new FilesystemException(name, e);
        }
    }

    private Path pathFor(String name) {
        // Resolution is delegated to FileOps.safeResolve against the root.
        var resolved = FileOps.safeResolve(root, name, true);
        // Accepts only a name exactly one segment below the root: with root /tmp/stage (2
        // segments), "a" gives 3-2=1 and passes, while "a/b" gives 2 and is rejected.
        if (resolved.getNameCount() - root.getNameCount() != 1) {
            throw new FilesystemException("Staging subdirectory not supported");
        }
        return resolved;
    }

    public void scheduleFileDeletion(StagingFile stagingFile) {
        // The file is deleted two hours later on the gc thread, and delete never throws.
        executorService.schedule(() -> delete(stagingFile.path), FILE_KEEP_MILLIS, TimeUnit.MILLISECONDS);
    }

    @PreDestroy
    public void cleanUp() {
        // Stops the scheduler and then deletes the whole root, including files that were waiting
        // for delayed deletion.
        executorService.shutdown();
        cleanUp(root);
    }

    private static Path getOrCreateStagingRoot(String root, String subroot) {
        Path path;
        if (root == null) {
            try {
                // With no configured root, a temporary directory is created using the subroot as
                // its name prefix.
                path = Files.createTempDirectory(subroot);
            } catch (IOException e) {
                throw new FilesystemException("Cannot create temporary directory", e);
            }
        } else {
            path = Path.of(root);
            path = (subroot == null ? path : path.resolve(subroot)).toAbsolutePath();
            // A configured root directory that already exists is emptied, so files from an earlier
            // run are removed.
            doCreateDirectory(path);
        }
        return path;
    }

    private static void doCreateDirectory(Path dir) {
        if (Files.exists(dir)) {
            // An existing non-directory is an error, and an existing directory is deleted
            // recursively before it is created again.
            if (!Files.isDirectory(dir)) {
                throw new FilesystemException("Path " + dir + " already exists and is not a directory");
            }
            cleanUp(dir);
        }
        try {
            Files.createDirectories(dir);
            LOG.debug("Created directories {}", dir);
        } catch (IOException e) {
            throw new FilesystemException("Cannot create directories " + dir, e);
        }
    }

    private static void cleanUp(Path dir) {
        try {
            FileSystemUtils.deleteRecursively(dir);
            LOG.debug("Directory {} deleted recursively", dir);
        } catch (IOException e) {
            throw new FilesystemException("Failed to delete directory " + dir, e);
        }
    }

    /**
     * Package-private so that StagingFile can delete at once. A missing file is logged at info
     * level and other failures are logged as warnings, so nothing is thrown.
     */
    static void delete(Path path) {
        try {
            Files.delete(path);
            LOG.info("Staging file {} was garbage-collected.", path);
        } catch (NoSuchFileException e) {
            LOG.info("File " + path + " doesn't exist or has been moved");
        } catch (Exception e) {
            LOG.warn("Could not delete file " + path, e);
        }
    }
}
