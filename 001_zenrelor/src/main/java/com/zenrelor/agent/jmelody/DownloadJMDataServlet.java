/*
 * Streams the current application's JavaMelody storage as a zip download named by JMTools. The
 * result of deleteObsoleteFiles is ignored, so the archive is sent even when JavaMelody was not
 * ready.
 */
package com.zenrelor.agent.jmelody;

import com.zenrelor.agent.utils.ZipUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

import net.bull.javamelody.internal.common.Parameters;

/**
 * A servlet that removes obsolete files and then sends the JavaMelody storage directory as a zip archive.
 */
public class DownloadJMDataServlet extends HttpServlet {

    public static final String CONTENT_DISPOSITION = "Content-Disposition";
    public static final String ATTACHMENT_FILENAME = "attachment;filename=\"";

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse response) throws IOException {
        // first we clean obsolete values
        JMTools.getMonitoringFilter().deleteObsoleteFiles();

        // Headers are set before anything is written, since they can't change once the response is
        // committed.
        response.setContentType("application/zip");
        response.setHeader(CONTENT_DISPOSITION, ATTACHMENT_FILENAME + JMTools.createDownloadFileName("_data.zip") + '"');

        File appPath = Parameters.getStorageDirectory(Parameters.getCurrentApplication());

        // try-with-resources finishes the zip and closes the response stream even if compression
        // throws.
        try (final ZipOutputStream zipOut = new ZipOutputStream(response.getOutputStream())) {
            ZipUtils.compressDirectoryToZipFile(appPath.getParentFile().getAbsolutePath(), appPath.getName(), zipOut);
        }
    }
}
