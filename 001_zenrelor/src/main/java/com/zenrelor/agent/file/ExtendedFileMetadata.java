/*
 * File metadata extended with type and access flags, serialized with snake_case names. The flags
 * are captured once at construction and do not follow later changes on disk.
 */
package com.zenrelor.agent.file;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.nio.file.Files;
import java.nio.file.Path;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ExtendedFileMetadata extends FileMetadata {
    private boolean regularFile;
    private boolean directory;
    private boolean symbolicLink;
    private boolean readable;
    private boolean writable;

    /**
     * Leaves every flag false and the inherited fields unset.
     */
    protected ExtendedFileMetadata() {
    }

    /**
     * Relies on the deprecated superclass constructor to read the basic attributes. isRegularFile
     * and isDirectory follow symbolic links, so a link to a directory reports both directory and
     * symbolicLink as true.
     */
    public ExtendedFileMetadata(Path root, Path file) {
        super(root, file);
        this.regularFile = Files.isRegularFile(file);
        this.directory = Files.isDirectory(file);
        this.symbolicLink = Files.isSymbolicLink(file);
        this.readable = Files.isReadable(file);
        this.writable = Files.isWritable(file);
    }

    public boolean isRegularFile() {
        return regularFile;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isSymbolicLink() {
        return symbolicLink;
    }

    public boolean isReadable() {
        return readable;
    }

    public boolean isWritable() {
        return writable;
    }
}
