/*
 * Records a reading position inside a file under a root directory: the byte offset, a record
 * count, the next file and the original file it came from. Each of these paths is stored as the
 * result of relativize against the root. The inherited metadata is built from either the current
 * file or the original path, chosen by stickToOriginal. Jackson serializes the properties with
 * snake_case names.
 */
package com.zenrelor.agent.file;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.nio.file.Path;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FilePosition extends FileMetadata {

    /**
     * Shared empty position built by the private constructor, so all strings are null and offset
     * and count are zero.
     */
    public static final FilePosition NONE = new FilePosition();

    private String nextFile;
    private int recordCount;
    private long offset;
    private String originalPath;
    private String originalName;
    private String name;
    private String path;
    private boolean stickToOriginal = false;

    /**
     * Delegates with stickToOriginal false, so the inherited metadata describes file rather than
     * the original path.
     */
    public FilePosition(Path root, Path file, long offset, int recordCount, Path nextFilePath, Path originalPathValue) {
        this(root, file, offset, recordCount, nextFilePath, originalPathValue, false);
    }

    public FilePosition(Path root, Path file, long offset, int recordCount, Path nextFilePath, Path originalPathValue, boolean stickToOriginal) {
        // With stickToOriginal true the superclass sees originalPathValue, while path and name
        // below still describe file.
        super(root, stickToOriginal ? originalPathValue : file);
        // A null file leaves path and name null, and the overridden getters then return null.
        if (file != null) {
            this.path = relativize(root, file);
            this.name = file.getFileName().toString();
        }
        this.offset = offset;
        this.recordCount = recordCount;
        this.nextFile = relativize(root, nextFilePath);
        this.originalPath = relativize(root, originalPathValue);
        // originalName stays null when no original path is given.
        this.originalName = originalPathValue == null ? null : originalPathValue.getFileName().toString();
        this.stickToOriginal = stickToOriginal;
    }

    public FilePosition(Path root, Path file, long offset, Path nextFilePath, Path originalPathValue) {
        // Record count defaults to zero.
        this(root, file, offset, 0, nextFilePath, originalPathValue);
    }

    private FilePosition() {
    }

    /**
     * Returns this class's own path field, not the value the superclass derived.
     */
    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public long getOffset() {
        return offset;
    }

    public String getNextFile() {
        return nextFile;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getOriginalName() {
        return originalName;
    }


}
