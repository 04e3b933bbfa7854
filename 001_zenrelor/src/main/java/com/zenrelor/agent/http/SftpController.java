/*
 * Exposes file operations on a named SFTP profile as REST endpoints under /sftp/{profile}. Each
 * handler looks up the profile by name on every request and delegates one call to it. Download
 * writes a byte range straight to the response stream, and upload streams the request body to a
 * file offset. Failures end up in handleException, which answers 404 for a missing file and 500
 * otherwise, with a JSON body, provided the response has not been committed yet.
 */
package com.zenrelor.agent.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;
import com.zenrelor.agent.config.ServiceProfileFactory;
import com.zenrelor.agent.sftp.SftpFileMetadata;
import com.zenrelor.agent.sftp.SftpProfile;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/sftp/{profile}", produces = "application/json")
public class SftpController {
    private static final Logger LOG = LoggerFactory.getLogger(SftpController.class);

    private final ServiceProfileFactory<SftpProfile> profiles;
    /**
     * Used only by download, which writes its error body itself because it bypasses Spring's
     * message converters.
     */
    private final ObjectMapper jsonMapper = new ObjectMapper();

    public SftpController(ServiceProfileFactory<SftpProfile> profiles) {
        Assert.notNull(profiles, "ServerConfig not injected");
        this.profiles = profiles;
    }

    /**
     * GET on /connect opens the profile's connection and returns an empty body.
     */
    @GetMapping(path = "/connect")
    public void connect(@PathVariable("profile") String profileName) {
        SftpProfile profile = profiles.profile(profileName);
        profile.connect();
    }

    @GetMapping(path = "/metadata")
    public SftpFileMetadata getFileMetadata(@PathVariable("profile") String profileName, @RequestParam("path") String path) {
        SftpProfile profile = profiles.profile(profileName);
        return profile.getFileMetadata(path);
    }

    @GetMapping(path = "/list")
    public ListResult listFolder(@PathVariable("profile") String profileName, @RequestParam("path") String path,
                                 @RequestParam(value = "recursive", defaultValue = "false") boolean recursive) {
        SftpProfile profile = profiles.profile(profileName);
        // recursive defaults to false; wrapping the list in ListResult produces a JSON object with
        // an entries array.
        return new ListResult(recursive ? profile.listFolderRecursively(path) : profile.listFolder(path));
    }

    @PostMapping(path = "/create_folder")
    public void createFolder(@PathVariable("profile") String profileName, @RequestParam("path") String path) {
        SftpProfile profile = profiles.profile(profileName);
        profile.createFolder(path);
    }

    @PostMapping(path = "/delete_file")
    public void deleteFile(@PathVariable("profile") String profileName, @RequestParam("path") String path) {
        SftpProfile profile = profiles.profile(profileName);
        profile.deleteFile(path);
    }

    @PostMapping(path = "/delete_folder")
    public void deleteFolder(@PathVariable("profile") String profileName, @RequestParam("path") String path) {
        SftpProfile profile = profiles.profile(profileName);
        profile.deleteFolder(path);
    }

    @PostMapping(path = "/move")
    public void moveFile(@PathVariable("profile") String profileName, @RequestParam("from") String from,
                         @RequestParam("to") String to) {
        SftpProfile profile = profiles.profile(profileName);
        profile.moveFile(from, to);
    }

    @GetMapping(path = "/download")
    public void download(@PathVariable("profile") String profileName, @RequestParam("path") String path,
                         @RequestParam("offset") long offset, @RequestParam("length") long length, HttpServletResponse response) throws IOException {
        // The type is set before any bytes are written so it is in place when the first buffer
        // commits the response.
        response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);

        try {
            SftpProfile profile = profiles.profile(profileName);
            // Offset and length go to the profile unchanged, and the bytes go to the servlet
            // stream rather than through Spring.
            profile.downloadPart(path, offset, length, response.getOutputStream());
        } catch (Exception e) {
            LOG.error("Error downloading file", e);
            // After commit, status and headers are fixed, so the error is rethrown and
            // handleException leaves it to Jetty, which cuts the response short. Before commit,
            // reset drops buffered bytes and the octet-stream type, so a JSON error can replace them.
            if (!response.isCommitted()) {
                response.reset();
                response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
                response.setContentType(MediaType.APPLICATION_JSON_VALUE);
                // A null exception message becomes "" because Map.of rejects null values.
                jsonMapper.writeValue(response.getOutputStream(), Map.of("success", false, "error", Objects.toString(e.getMessage(), "")));
            } else {
                throw e;
            }
        }
    }

    /**
     * getContentLength() returns -1 when the length is unknown or exceeds int range, and that
     * value is passed on as is. The request stream is closed when the part has been written.
     */
    @PostMapping(path = "/upload")
    public void upload(@PathVariable("profile") String profileName, @RequestParam("path") String path,
                       @RequestParam("offset") long offset, HttpServletRequest request) throws Exception {
        SftpProfile profile = profiles.profile(profileName);
        try (InputStream input = request.getInputStream()) {
            profile.uploadPart(path, offset, input, request.getContentLength());
        }
    }

    @ExceptionHandler(value = Exception.class)
    ResponseEntity<?> handleException(Exception exc, HttpServletResponse response) throws Exception {
        // Once the response is committed, the status and headers can no longer change, so the
        // exception is rethrown to the container.
        if (response.isCommitted()) {
            throw exc;
        }
        LOG.error("Error processing SFTP request", exc);

        // Only the direct cause is checked: a wrapper whose cause is an SftpException with
        // SSH_FX_NO_SUCH_FILE gives 404, while an SftpException thrown on its own falls through to
        // 500.
        if (exc.getCause() instanceof SftpException cause && cause.id ==
                ChannelSftp.SSH_FX_NO_SUCH_FILE) {
            return Responses.jsonErr(HttpStatus.NOT_FOUND, cause.getMessage());
        }
        return Responses.jsonErr(HttpStatus.INTERNAL_SERVER_ERROR, exc.getMessage());
    }

    /**
     * Exists so the listing is serialized as an object with an entries array instead of a bare
     * array.
     */
    public record ListResult(List<SftpFileMetadata> entries) {
    }
}
