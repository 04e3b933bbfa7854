/*
 * Shared download handling for file controllers: subclasses report a file's size and stream its
 * bytes, while this class parses the HTTP Range header, sets status and headers, and maps
 * exceptions to JSON error responses. download calls getFileSize, then setFileDownloadHeaders,
 * then writeOutputFile with the chosen range. setFileDownloadHeaders returns null whenever the
 * response is already finished (a 416 or a HEAD request), and download then writes nothing. The
 * exception handlers turn failures in these controllers into 400, 404 or 500 replies.
 */
package com.zenrelor.agent.http;

import com.zenrelor.agent.file.ByteRange;
import com.zenrelor.agent.file.FilesystemException;
import com.zenrelor.agent.file.PathNotFoundException;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.validation.BindException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ExceptionHandler;

public abstract class BaseFileController {

    private static final Logger LOG = LoggerFactory.getLogger(BaseFileController.class);

    public abstract long getFileSize(String profile, String path);

    public abstract void writeOutputFile(
            String profile, String path, ByteRange byteRange, OutputStream output);

    /**
     * Label for log lines; the default wraps the profile in brackets, e.g. "prod" becomes
     * "[prod]".
     */
    public String getLoggedProfileName(String profile) {
        return "[" + profile + "]";
    }

    public void download(
            String method,
            String profile,
            String path,
            String range, // header
            HttpServletResponse response)
            throws IOException {
        String sourceName = getLoggedProfileName(profile);

        // A null or empty path throws IllegalArgumentException before any file access, which
        // handleException turns into a 500.
        Assert.hasLength(path, "Download path is not provided");
        long length = getFileSize(profile, path);

        ByteRange byteRange =
                setFileDownloadHeaders(method, sourceName, path, range, length, response);
        // Null means status and headers are already set and no body must be written.
        if (byteRange == null) {
            return; // operation completed or error, nothing else to do
        }

        // The stream is closed by try-with-resources once the subclass has written the range.
        try (OutputStream output = response.getOutputStream()) {
            writeOutputFile(profile, path, byteRange, output);
        }
    }

    public static ByteRange setFileDownloadHeaders(
            String method,
            String sourceName,
            String path,
            String range, // header
            long length,
            HttpServletResponse response)
            throws IOException {

        // Without a Range header the whole file is sent.
        ByteRange byteRange = ByteRange.all(length);

        // process download range headers, if any

        if (range != null) {
            // Only "bytes=" followed by comma-separated start-end pairs with optional digits
            // passes; a value such as "items=0-5" gets 416 with the total size.
            if (!range.matches("^bytes=\\d*-\\d*(,\\d*-\\d*)*$")) {
                response.setHeader("Content-Range", "bytes */" + length); // Required in 416.
                response.setStatus(416); // request range not satisfiable
                return null;
            }

            // Start is read between '=' and the first '-', end from after that '-' to the string's
            // end; the branches below treat -1 as an absent bound.
            long start = ByteRange.sublong(range, range.indexOf('=') + 1, range.indexOf('-'));
            long end = ByteRange.sublong(range, range.indexOf('-') + 1, range.length());
            // TODO handle ", " in range

            if (start == -1) {
                // last N bytes, e.g. -100
                start = Math.max(0, length - end);
                // Suffix form: for a 1000-byte file and "bytes=-100", start = max(0, 1000 - 100) =
                // 900 and end = 999; a suffix longer than the file clamps start to 0.
                end = length - 1;
            } else if (end != -1 && end <= length - 1) {
                // the range, e.g. 200-500
            } else {
                // from N to end, e.g. 200-
                end = length - 1;
            }

            // Catches reversed or unreachable ranges: "bytes=500-200" keeps end 200 below start
            // 500, and "bytes=2000-" on 1000 bytes gives start 2000 past end 999; both get 416.
            if (start > end) {
                LOG.debug("Requested invalid range: {} (aligned to {}-{})", range, start, end);
                response.setHeader("Content-Range", "bytes */" + length); // Required in 416.
                response.setStatus(416); // request range not satisfiable
                return null;
            }

            byteRange = new ByteRange(start, end, length);
        }

        String contentType = "application/octet-stream";
        // Buffer size must be set before any body is written to the response.
        response.setBufferSize(64 * 1024); // 64K
        response.setContentType(contentType);

        // Apply some settings depending on the partial/full nature of the request.
        if (byteRange.isPartial()) {
            // For "bytes=200-499" on a 1000-byte file this header reads "bytes 200-499/1000".
            response.setHeader(
                    "Content-Range",
                    "bytes "
                            + byteRange.getStart()
                            + "-"
                            + byteRange.getEnd()
                            + "/"
                            + byteRange.getTotal());
            response.setHeader("Content-Length", String.valueOf(byteRange.getLength()));
            response.setStatus(206);
        } else {
            response.setHeader("Content-Length", String.valueOf(length));
            response.setStatus(200);
        }

        LOG.debug(
                "Download request: {} {} ({}%), range: {}, method: {}",
                sourceName, path, byteRange.getPercentCompleted(), byteRange, method);

        // HEAD receives the same status and headers as GET, but the null return stops download
        // before the body.
        if ("HEAD".equals(method)) {
            // Do not download the bytes if we are doing HEAD
            LOG.debug("Returned Content-Length of {}", length);
            return null;
        }

        return byteRange;
    }

    /**
     * Request binding failures become 400 replies carrying the exception message.
     */
    @ExceptionHandler(value = {BindException.class, ServletRequestBindingException.class})
    ResponseEntity<?> handleBadRequest(Exception exc) {
        LOG.error("File request failed", exc);
        return Responses.jsonErr(HttpStatus.BAD_REQUEST, exc.getMessage());
    }

    @ExceptionHandler(PathNotFoundException.class)
    ResponseEntity<?> handleNotFound(Exception exc) {
        LOG.error("File operation failed", exc);
        return Responses.jsonErr(HttpStatus.NOT_FOUND, exc.getMessage());
    }

    /**
     * Catch-all for anything the narrower handlers above do not match, replied with 500.
     */
    @ExceptionHandler(Exception.class)
    ResponseEntity<?> handleException(Exception exc) {
        LOG.error("File operation failed", exc);
        Throwable cause = exc;
        // A FilesystemException wrapping another exception reports the wrapped cause's class and
        // message instead of its own.
        if (exc instanceof FilesystemException && exc.getCause() != null) {
            cause = exc.getCause(); // fancy exception constructor, unfold it
        }
        return Responses.jsonErr(HttpStatus.INTERNAL_SERVER_ERROR, cause.toString());
    }
}
