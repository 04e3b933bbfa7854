package com.zenrelor.agent.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileOps {
    private static final Logger LOG = LoggerFactory.getLogger(FileOps.class);

    /**
     * Tries an atomic move first and falls back to a plain move where atomic moves are not
     * supported, for example across file stores. Both replace an existing target.
     */
    public static Path move(Path from, Path to) throws IOException {
        try {
            return Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            LOG.debug("Atomic move from {} to {} is not supported. Will try to do simple move.", from, to, e);
            return Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Resolve path to path in root directory. Forbid path that points outside root.
     *
     * @param root         Base Path
     * @param relativePath path relative to {@code root}
     * @param mustExist    Check given path exists if set to {@code true}. Avoid unnecessary io when set to {@code false}.
     * @return resolved path
     * @throws PathNotFoundException if {@code mustExist} is true and there's no file or directory at given path
     */
    public static Path safeResolve(Path root, String relativePath, boolean mustExist) {
        // Remove / from the beginning
        relativePath = removeStartSeparator(relativePath);

        // normalize removes ".." before the check, so "a/../../etc" lands outside root and is
        // rejected. startsWith compares path elements, not strings, so /data2 is not inside /data.
        // Root must itself be normalized, or paths inside it can fail the check.
        Path fullPath = root.resolve(relativePath).normalize();
        if (!fullPath.startsWith(root)) {
            throw new IllegalArgumentException("Relative path [" + relativePath + "] is invalid or not accessible, full path is [" + fullPath + "].");
        }
        if (mustExist && !Files.exists(fullPath)) {
            throw new PathNotFoundException(fullPath);
        }
        return fullPath;
    }

    /**
     * Removes at most one leading platform separator, then one backslash, then one slash. On Unix
     * "//a" becomes "a", but "///a" keeps a slash and would resolve as an absolute path.
     */
    public static String removeStartSeparator(String path) {
        path = StringUtils.removeStart(path, File.separator);
        path = StringUtils.removeStart(path, "\\");
        path = StringUtils.removeStart(path, "/");
        return path;
    }

    private FileOps() {
    }

}
