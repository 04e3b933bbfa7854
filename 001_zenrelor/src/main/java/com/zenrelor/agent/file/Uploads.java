/*
 * Tracks uploads in progress by random id. startUpload registers an UploadContext backed by a
 * staging subdirectory. finishUpload verifies the submitted parts, assembles them at the target
 * path and then drops the context. A daemon thread removes contexts that isExpired reports as
 * older than the two-hour TTL. The map is concurrent because request threads and the gc thread use
 * it at the same time. start launches the gc thread; stop asks it to finish and interrupts it if
 * it lags.
 */
package com.zenrelor.agent.file;

import com.zenrelor.agent.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.Lifecycle;

public class Uploads implements Lifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(Uploads.class);

    private static final Duration UPLOAD_TTL = Duration.ofHours(2);
    private final ConcurrentHashMap<String, UploadContext> activeUploads = new ConcurrentHashMap<>();
    private final Thread gcThread = new Thread(this::gcLoop, "uploads-gc");
    private final StagingArea stagingArea;
    /**
     * Volatile, so the gc thread sees the flag that stop sets from another thread.
     */
    private volatile boolean stopping = false;

    public Uploads(StagingArea stagingArea) {
        this.stagingArea = stagingArea;
    }

    public UploadContext startUpload(Path targetPath) {
        // find a free ID
        String id = null;
        // Up to ten random keys are tried; if all ten are already registered, startUpload fails
        // with FilesystemException.
        for (int i = 0; i < 10; i++) {
            var newId = Utils.generateRandomKey();
            if (!activeUploads.containsKey(newId)) {
                id = newId;
                break;
            }
        }

        if (id == null) {
            throw new FilesystemException("Cannot generate unique ID");
        }

        // verify the targetPath does not exist. If it does, it must be a file.
        if (Files.exists(targetPath) && !Files.isRegularFile(targetPath)) {
            throw new FilesystemException(targetPath.toString(), "Target file exists and is not a regular file");
        }

        // create a UploadContext and dump into the hashmap
        var uploadPath = stagingArea.createSubDirectory(id);
        var context = new UploadContext(id, uploadPath, targetPath);
        activeUploads.put(id, context);

        return context;
    }

    public UploadContext getUpload(String id) {
        return activeUploads.get(id);
    }

    public Path finishUpload(String uploadId, List<UploadPartSubmit> parts, boolean overwrite) {
        var context = activeUploads.get(uploadId);
        if (context == null) {
            throw new IllegalArgumentException("Cannot find upload: " + uploadId);
        }

        // Parts are verified before assembly, and the context is removed and destroyed only after
        // assemble returns. If either step throws, the context stays in activeUploads and remains
        // subject to gc.
        context.verify(parts);
        var finalPath = context.assemble(overwrite);
        activeUploads.remove(uploadId);
        context.destroy();

        return finalPath;
    }

    @PreDestroy
    public void destroy() {
        // Runs when the bean is destroyed and only empties the registry; destroy is not called on
        // each context here.
        activeUploads.clear();
    }

    protected void gc(Instant now, Duration ttl) {
        // the entries are visited in parallel, so the list must be thread-safe
        var uploadsToArchive = Collections.synchronizedList(new ArrayList<String>());
        // A parallelism threshold of 1 lets ConcurrentHashMap split the traversal across fork-join
        // worker threads.
        activeUploads.forEachEntry(1, entry -> {
            if (entry.getValue().isExpired(now, ttl)) {
                uploadsToArchive.add(entry.getKey());
            }
        });
        // Removal happens only after the scan. remove returns null when finishUpload has already
        // taken the entry, so a context is destroyed only by whichever caller removed it.
        uploadsToArchive.forEach(uploadId -> {
            LOG.info("Removing stale upload {}", uploadId);
            var ctx = activeUploads.remove(uploadId);
            if (ctx != null) {
                ctx.destroy();
            }
        });
    }

    private void gcLoop() {
        try {
            while (!stopping) {
                try {
                    gc(Instant.now(), UPLOAD_TTL);
                } catch (Exception e) {
                    LOG.error("Upload GC failed with error", e);
                }

                // sleep for 100 seconds, check `stopping` flag after every 0.5 second.
                if (!stopping) {
                    for (int i = 0; i < 200 && !stopping; i++) {
                        Thread.sleep(500);
                    }
                }
            }
        } catch (InterruptedException ignored) {
            LOG.info("Upload GC interrupted.");
        }
    }

    @Override
    public boolean isRunning() {
        // Counts as running only while the thread is alive and no interrupt is pending on it.
        return gcThread.isAlive() && !gcThread.isInterrupted();
    }

    @Override
    public void start() {
        // A daemon thread does not keep the JVM alive. A Thread can be started only once, so a
        // second start throws IllegalThreadStateException.
        gcThread.setDaemon(true);
        gcThread.start();
    }

    @Override
    public void stop() {
        stopping = true;
        try {
            // wait up to 7.5 seconds to exit. If not exited, interrupt.
            for (int i = 0; i < 15; i++) {
                Thread.sleep(500);
                if (!gcThread.isAlive())
                    break;
            }
            if (gcThread.isAlive()) {
                gcThread.interrupt();
            }
        } catch (InterruptedException ignored) {
            // Restores the caller's interrupt status; in that case the gc thread may still be
            // alive.
            Thread.currentThread().interrupt();
        }
    }
}
