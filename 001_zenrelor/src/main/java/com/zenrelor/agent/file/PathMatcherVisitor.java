/*
 * Serves as a Files.walkFileTree visitor that collects the regular files whose file name matches a
 * glob. It counts every visited entry and every match, and reports the time since start created
 * it. Collected entries are kept sorted by their getPath string. Failed visits are skipped, so the
 * walk always continues.
 */
package com.zenrelor.agent.file;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

class PathMatcherVisitor implements FileVisitor<Path> {

    private final Path root;
    private final Instant timestamp;

    public final Path root() {
        return root;
    }

    /**
     * Measured from the creation instant to the moment of each call, so the value grows while the
     * walk runs and after it ends.
     */
    public final Duration duration() {
        return Duration.between(timestamp, Instant.now());
    }

    private final AtomicLong total = new AtomicLong(0);
    private final AtomicLong matched = new AtomicLong(0);

    private final PathMatcher matcher;

    public final long total() {
        return total.get();
    }

    public final long matched() {
        return matched.get();
    }

    /**
     * Entries with equal getPath compare as equal, so TreeSet.add drops any later entry with the
     * same path.
     */
    private final Set<FileMetadata> files = new TreeSet<>(new Comparator<FileMetadata>() {
        @Override
        public int compare(FileMetadata o1, FileMetadata o2) {
            return o1.getPath().compareTo(o2.getPath());
        }
    });

    /**
     * Read-only view over the live set, so it also shows entries added after this call.
     */
    public final Set<FileMetadata> files() {
        return Collections.unmodifiableSet(files);
    }

    private PathMatcherVisitor(Path root, Instant timestamp) {
        this.root = root;
        this.timestamp = timestamp;
        // With no pattern every name matches.
        this.matcher = x -> true;
    }

    private PathMatcherVisitor(Path root, Instant timestamp, PathMatcher pathMatcher) {
        this.root = root;
        this.timestamp = timestamp;
        this.matcher = pathMatcher;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        // Counts every entry passed to visitFile, including ones that are not regular files.
        total.incrementAndGet();
        // Only the file name is matched, not the full path, so a glob such as "*.csv" selects
        // matching files at any depth.
        if (attrs.isRegularFile() && matcher.matches(file.getFileName())) {
            matched.incrementAndGet();
            files.add(new FileMetadata(root, file, attrs));
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
        // Unreadable entries are ignored and are not added to total.
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        return FileVisitResult.CONTINUE;
    }

    public static PathMatcherVisitor start(Path root, PathMatcher matcher) {
        return new PathMatcherVisitor(root, Instant.now(), matcher);
    }

    /**
     * A null pattern yields the match-all visitor; otherwise the pattern is given the "glob:"
     * prefix.
     */
    public static PathMatcherVisitor start(Path root, String pattern) {
        return pattern == null
                ? new PathMatcherVisitor(root, Instant.now())
                : new PathMatcherVisitor(root, Instant.now(), FileSystems.getDefault().getPathMatcher("glob:" + pattern));
    }
}
