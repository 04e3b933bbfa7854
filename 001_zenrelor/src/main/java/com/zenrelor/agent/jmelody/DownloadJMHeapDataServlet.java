/*
 * Produces a heap dump on request, zips it beside the dump under the download file name and
 * streams that zip to the client. Both the dump and the zip are removed in the finally block,
 * whether streaming succeeded or threw.
 */
package com.zenrelor.agent.jmelody;

import com.zenrelor.agent.utils.JvmUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.bull.javamelody.internal.common.InputOutput;

import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadJMHeapDataServlet extends HttpServlet {
    private static final Logger LOG = LoggerFactory.getLogger(DownloadJMHeapDataServlet.class);

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse response)
            throws IOException {
        String filename = JMTools.createDownloadFileName("_heap.zip");
        response.setContentType("application/zip");
        // Headers go out first because the copy below commits the response.
        response.setHeader(DownloadJMDataServlet.CONTENT_DISPOSITION, DownloadJMDataServlet.ATTACHMENT_FILENAME + filename + '"');

        File heapDump = null;
        File zipFile = null;
        try {
            heapDump = JvmUtils.createHeapDump();
            LOG.debug("Created {} with size {}", heapDump.getAbsolutePath(), heapDump.length());
            // The zip sits in the dump's directory and carries the same name as the download.
            zipFile = new File(heapDump.getParentFile(), filename);
            InputOutput.zipFile(heapDump, zipFile);
            LOG.debug("Created {} with size {}", zipFile.getAbsolutePath(), zipFile.length());

            try (InputStream fis = new FileInputStream(zipFile);
                 InputStream bis = new BufferedInputStream(fis)) {
                IOUtils.copy(bis, response.getOutputStream());
            }
        } finally {
            // The null checks cover failures that happen before a file was assigned. deleteQuietly
            // returns false instead of throwing, so removal of the zip still runs if the dump
            // can't be deleted, and the log appears only on success.
            if (heapDump != null && FileDeleteStrategy.NORMAL.deleteQuietly(heapDump)) {
                LOG.debug("Removed {}", heapDump.getAbsolutePath());
            }
            if (zipFile != null && FileDeleteStrategy.NORMAL.deleteQuietly(zipFile)) {
                LOG.debug("Removed {}", zipFile.getAbsolutePath());
            }
        }
    }
}
