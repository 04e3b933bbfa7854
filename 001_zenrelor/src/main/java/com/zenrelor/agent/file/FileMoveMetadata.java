/*
 * Metadata for a moved file. The timestamps and size come from the destination, or from the source
 * when stickToOriginal is set. path and name always report the destination, while originalPath and
 * originalName report the source. Its own path and name fields hide the superclass ones, and the
 * overridden getters return them.
 */
package com.zenrelor.agent.file;

import java.nio.file.Path;

public class FileMoveMetadata extends FileMetadata {
    private final String originalPath;
    private final String originalName;
    private final String path;
    private final String name;
    private final boolean stickToOriginal;

    public FileMoveMetadata(Path root, Path path, Path originalPath) {
        this(root, path, originalPath, false);
    }

    public FileMoveMetadata(Path root, Path path, Path originalPath, boolean stickToOriginal) {
        // With stickToOriginal, the attributes are read from the source path. A null path leaves
        // the inherited fields unset.
        super(root, stickToOriginal ? originalPath : path);
        this.stickToOriginal = stickToOriginal;
        this.originalPath = relativize(root, originalPath);
        this.originalName = (originalPath == null) ? null : originalPath.getFileName().toString();
        // A null destination leaves path and name null, even when the source attributes were read.
        if (path != null) {
            this.path = relativize(root, path);
            this.name = path.getFileName().toString();
        } else {
            this.path = null;
            this.name = null;
        }
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getOriginalName() {
        return originalName;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }
}
