/*
 * Writes the current process id into a file and keeps its writer open until close, which closes
 * the writer and then deletes the file. acquire is the only way to create an instance.
 */
package com.zenrelor.util;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class PidFile implements Closeable {

    private final Path path;

    private final Closeable lock;

    private PidFile(Path path, BufferedWriter lock) {
        this.path = path;
        this.lock = lock;
    }

    public final Path getPath() {
        return path;
    }

    public static PidFile acquire(String location) throws IOException {
        Path path = Paths.get(location);
        // getParent is null for a bare file name, which resolves against the working directory, so
        // nothing is created.
        if(!Files.exists(path) && path.getParent() != null){
            Files.createDirectories(path.getParent());
        }
        // An existing file at the path is overwritten, not refused.
        BufferedWriter lock = Files.newBufferedWriter(path,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING);
        lock.write(Long.toString(ProcessHandle.current().pid()));
        // Flushing makes the pid readable while the writer stays open.
        lock.flush();
        return new PidFile(path, lock);
    }

    @Override
    public void close() {
        try {
            lock.close();
        } catch (IOException ignored) {
        } finally {
            try {
                Files.deleteIfExists(path);
            } catch (IOException ignore) {
            }
        }
    }
}
