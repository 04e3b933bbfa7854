/*
 * Serializable description of a file relative to a root directory. It holds a separator-prefixed
 * relative path, the file name, creation and modification times in epoch seconds, and a size for
 * regular files only. One constructor reads the attributes itself, while the other takes
 * attributes the caller already has and so avoids a second read. Equality compares all five fields
 * and requires the exact same class.
 */
package com.zenrelor.agent.file;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.zenrelor.agent.http.MalformedRequestException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FileMetadata {
    private String path;
    private String name;
    private long created;
    private long modified;
    /**
     * null for directories and any other non-regular file, so JSON can tell "no size" from 0.
     */
    private Long size;

    protected FileMetadata() {
    }

    @Deprecated
    public FileMetadata(Path root, Path file) {
        // A null file leaves the path, name and size null and both times 0.
        if (file != null) {
            try {
                BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
                this.path = relativize(root, file);
                // getFileName returns null for a root such as "/", which gives an empty name
                // instead.
                this.name = Objects.requireNonNullElse(file.getFileName(), "").toString();
                this.size = attrs.isRegularFile() ? attrs.size() : null;
                // Conversion to seconds truncates, so 10.9 s becomes 10.
                this.created = attrs.creationTime().to(TimeUnit.SECONDS);
                this.modified = attrs.lastModifiedTime().to(TimeUnit.SECONDS);
            } catch (IllegalArgumentException e) {
                throw new MalformedRequestException("Path is invalid or not accessible: " + e.getMessage());
            } catch (IOException e) {
                throw new FilesystemException(e);
            }
        }
    }

    /**
     * Takes the same values from the supplied attributes without touching the file system. attrs
     * is required only when file is non-null.
     */
    public FileMetadata(Path root, Path file, BasicFileAttributes attrs) {
        if (file != null) {
            Objects.requireNonNull(attrs, "File attributes must be specified");
            this.path = relativize(root, file);
            this.name = Objects.requireNonNullElse(file.getFileName(), "").toString();
            this.size = attrs.isRegularFile() ? attrs.size() : null;
            this.created = attrs.creationTime().to(TimeUnit.SECONDS);
            this.modified = attrs.lastModifiedTime().to(TimeUnit.SECONDS);
        }
    }

    /**
     * With root /data and path /data/in/a.csv this gives "/in/a.csv" on Unix. The root itself
     * relativizes to "" and so gives "/".
     */
    public static String relativize(Path root, Path path) {
        if (path == null) {
            return null;
        }
        String relativePath = root.relativize(path).toString();
        return StringUtils.prependIfMissing(relativePath, File.separator);
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public long getCreated() {
        return created;
    }

    public long getModified() {
        return modified;
    }

    public Long getSize() {
        return size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing classes means a FileMetadata never equals an instance of a subclass, even with
        // identical fields.
        if (o == null || getClass() != o.getClass())
            return false;
        FileMetadata that = (FileMetadata) o;
        return created == that.created &&
                modified == that.modified &&
                Objects.equals(path, that.path) &&
                Objects.equals(name, that.name) &&
                Objects.equals(size, that.size);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, name, created, modified, size);
    }
}
