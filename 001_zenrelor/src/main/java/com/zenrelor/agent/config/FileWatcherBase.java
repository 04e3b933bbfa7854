/*
 * Base for watchers that poll a file on their own daemon thread and announce changes as Spring
 * events. start runs the beforeStart hook and then the thread, whose run loop calls the subclass
 * doPoll until the thread is interrupted. A subclass calls doOnChange to publish a
 * ConfigChangeEvent. stop interrupts the thread and waits briefly for it to end.
 */
package com.zenrelor.agent.config;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.Lifecycle;

public abstract class FileWatcherBase implements Lifecycle, Runnable, ApplicationEventPublisherAware {

    private static final Logger LOG = LoggerFactory.getLogger(FileWatcherBase.class);
    protected final File file;
    private final Thread thread;
    private ApplicationEventPublisher applicationEventPublisher;

    protected FileWatcherBase(File file) {
        this.file = file;
        thread = new Thread(this, "agent-file-watch");
        thread.setDaemon(true);
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Override
    public boolean isRunning() {
        // False once the thread has ended or its interrupt flag is set.
        return this.thread.isAlive() && !this.thread.isInterrupted();
    }

    @Override
    public void start() {
        beforeStart();
        // A Thread can be started only once, so a second start throws IllegalThreadStateException.
        this.thread.start();
    }

    protected void beforeStart() {
    }

    public void doOnChange() {
        // No event is sent if Spring has not yet injected the publisher.
        if (applicationEventPublisher != null) {
            applicationEventPublisher.publishEvent(new ConfigChangeEvent());
        }
    }

    @Override
    public void stop() {
        this.thread.interrupt();

        int i = 0;
        try {
            // Checks every 100 ms and gives up after 26 sleeps, about 2.6 seconds, even if the
            // thread is still alive.
            while (isRunning()) {
                Thread.sleep(100);

                if (++i > 25) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            LOG.warn("File watcher thread interrupted: " + e.getMessage());
        }
    }

    @Override
    public void run() {
        while (!this.thread.isInterrupted()) {
            try {
                doPoll();
            } catch (InterruptedException e) {
                // Catching InterruptedException clears the flag, so it is set again for the loop
                // condition to see it and end.
                this.thread.interrupt();
            }
        }
        LOG.info("Poll cycle finished");
    }

    protected abstract void doPoll() throws InterruptedException;

}
