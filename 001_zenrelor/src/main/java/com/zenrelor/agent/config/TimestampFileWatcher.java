/*
 * Polls the file's modification time every three seconds and calls doOnChange when that time
 * exceeds the largest one seen so far.
 */
package com.zenrelor.agent.config;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

public class TimestampFileWatcher extends FileWatcherBase {
    private final AtomicLong lastModified;

    public TimestampFileWatcher(File file) {
        super(file);
        this.lastModified = new AtomicLong(file.exists() ? file.lastModified() : -1);
    }

    @Override
    protected void doPoll() throws InterruptedException {
        var modified = file.lastModified();
        // An older timestamp neither fires nor lowers the stored maximum.
        if (modified > lastModified.getAndAccumulate(modified, Math::max)) {
            doOnChange();
        }
        Thread.sleep(3000);
    }
}
