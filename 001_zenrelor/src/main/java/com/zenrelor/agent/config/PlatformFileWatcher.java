/*
 * Turns the file system's change events for the folder of one file into change callbacks for that
 * file. beforeStart registers the folder with a new watch service before polling begins. Each
 * doPoll then blocks for the next batch of events, checks whether any of them names the file, and
 * calls doOnChange once if so.
 */
package com.zenrelor.agent.config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

/**
 * Watches the file's folder through the platform's file system notifications and reports a change
 * when an event names the file.
 */
public class PlatformFileWatcher extends FileWatcherBase {
    private WatchService watchService;

    public PlatformFileWatcher(File file) {
        super(file);
    }

    @Override
    protected void beforeStart() {
        try {
            // The absolute form is needed because a relative file with no folder part would have a
            // null parent.
            Path folder = file.getAbsoluteFile().toPath().getParent();
            watchService = FileSystems.getDefault().newWatchService();
            folder.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot watch " + file, e);
        }
    }

    @Override
    protected void doPoll() throws InterruptedException {
        WatchKey key = watchService.take();
        // Several events for one save are reported as one change.
        boolean changed = key.pollEvents().stream()
                .anyMatch(event -> file.getName().equals(String.valueOf(event.context())));
        key.reset();
        if (changed) {
            doOnChange();
        }
    }
}
