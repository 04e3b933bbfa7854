/*
 * Wraps a staging file path and cleans it up on close. By default close deletes the file at once.
 * If keepAfterClose was called, close hands the file to the scheduleDeletion callback. If
 * markAsDeleted was called, for example after a move, close does nothing.
 */
package com.zenrelor.agent.file;

import java.nio.file.Path;
import java.util.function.Consumer;

public class StagingFile implements AutoCloseable {

    public final String id;
    public final Path path;
    public final String relativePath;
    public final Consumer<StagingFile> scheduleDeletion;

    private boolean deleted = false;
    private boolean delayedDeletion = false;

    public StagingFile(String id, Path path, String relativePath, Consumer<StagingFile> scheduleDeletion) {
        this.id = id;
        this.path = path;
        this.relativePath = relativePath;
        this.scheduleDeletion = scheduleDeletion;
    }

    public void markAsDeleted() {
        this.deleted = true;
    }

    public void keepAfterClose() {
        this.delayedDeletion = true;
    }

    @Override
    public void close() {
        if (!this.deleted) {
            if (this.delayedDeletion) {
                this.scheduleDeletion.accept(this);
            } else {
                StagingArea.delete(this.path);
            }
        }
    }

}
