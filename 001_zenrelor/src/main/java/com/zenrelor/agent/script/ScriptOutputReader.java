/*
 * Copies a process's output stream into a buffer on its own thread, while the caller waits on the
 * process. Foreground runs give each reader a buffer sized MAX_OUTPUT_LENGTH. Background runs
 * share one buffer created with size 0, since their output is never returned.
 */
package com.zenrelor.agent.script;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptOutputReader implements Runnable {
    private static final FixedByteArrayOutputStream NULL_OUTPUT_STREAM = new FixedByteArrayOutputStream(0);
    private static final Logger LOG = LoggerFactory.getLogger(ScriptOutputReader.class);

    private final InputStream scriptOutputInputStream;
    private final FixedByteArrayOutputStream scriptOutput;

    public ScriptOutputReader(InputStream scriptOutputInputStream, boolean background) {
        this.scriptOutputInputStream = scriptOutputInputStream;
        if (background) {
            this.scriptOutput = NULL_OUTPUT_STREAM;
        } else {
            this.scriptOutput = new FixedByteArrayOutputStream(ScriptProfile.MAX_OUTPUT_LENGTH);
        }
    }

    public void startInThread() {
        Thread t = new Thread(this);
        t.start();
    }


    @Override
    public void run() {
        try {
            // Reads until the stream ends; a failure is only logged, leaving whatever was already
            // collected.
            IOUtils.copy(scriptOutputInputStream, scriptOutput);
        } catch (Exception e) {
            LOG.warn("Script output reading failed", e);
        }
    }

    /**
     * Returns what has been copied so far; the reader thread may still be running when this is
     * called.
     */
    public String buildOutput() {
        return scriptOutput.toString();
    }

}
