/*
 * Exposes FTP operations for a named profile as REST endpoints under /ftp/{profile}. Each handler
 * looks up the FtpProfile by the path variable, calls one operation on it, and wraps any return
 * value in the Response record. Download is the exception: it streams raw bytes straight into the
 * servlet response and handles its own early failures. The exception handlers turn the remaining
 * errors into JSON error bodies through Responses.jsonErr, and rethrow when the response is
 * already committed.
 */
package com.zenrelor.agent.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelor.agent.config.ServiceProfileFactory;
import com.zenrelor.agent.ftp.FtpError;
import com.zenrelor.agent.ftp.FtpProfile;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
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
@RequestMapping(path = "/ftp/{profile}",
                produces = "application/json")
public class FtpController {

  private static final Logger LOG = LoggerFactory.getLogger(FtpController.class);

  private final ServiceProfileFactory<FtpProfile> profiles;
  /**
   * Used only to write the JSON error body in download, which bypasses the Response wrapping.
   */
  private final ObjectMapper jsonMapper = new ObjectMapper();

  public FtpController(ServiceProfileFactory<FtpProfile> profiles) {
    // Fails at construction time instead of on the first request if the profile factory was not
    // injected.
    Assert.notNull(profiles, "ServerConfig not injected");
    this.profiles = profiles;
  }

  @GetMapping(path = "/connect")
  public Response connect(@PathVariable("profile") String profileName) {
    FtpProfile profile = profiles.profile(profileName);
    profile.connect();
    // Operations with no return value reply with a null payload; only the success flag carries
    // meaning.
    return success();
  }

  @GetMapping(path = "/metadata")
  public Response getFileMetadata(@PathVariable("profile") String profileName,
                                  @RequestParam("path") String path) {
    FtpProfile profile = profiles.profile(profileName);
    return success(profile.getFileMetadata(path));
  }

  @GetMapping(path = "/size")
  public Response getFileSize(@PathVariable("profile") String profileName,
                              @RequestParam("path") String path) {
    FtpProfile profile = profiles.profile(profileName);
    return success(profile.getFileSize(path));
  }

  @GetMapping(path = "/list")
  public Response listFolder(
      @PathVariable("profile") String profileName,
      @RequestParam("path") String path) {
    FtpProfile profile = profiles.profile(profileName);
    return success(profile.listFolder(path));
  }

  @PostMapping(path = "/delete_file")
  public Response deleteFile(@PathVariable("profile") String profileName,
                             @RequestParam("path") String path) {
    FtpProfile profile = profiles.profile(profileName);
    profile.deleteFile(path);
    return success();
  }

  @PostMapping(path = "/move")
  public Response moveFile(@PathVariable("profile") String profileName,
                           @RequestParam("from") String from,
                           @RequestParam("to") String to) {
    FtpProfile profile = profiles.profile(profileName);
    profile.moveFile(from, to);
    return success();
  }

  /**
   * Streams raw bytes rather than a Response, so failures before the first flushed byte are
   * handled here; later ones are rethrown.
   */
  @GetMapping(path = "/download")
  public void download(@PathVariable("profile") String profileName,
                       @RequestParam("path") String path,
                       @RequestParam("offset") long offset,
                       @RequestParam("length") long length,
                       HttpServletResponse response) throws IOException {
    response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);

    try {
      FtpProfile profile = profiles.profile(profileName);
      // Writes the requested byte range directly into the servlet output, so the response may be
      // committed before any failure occurs.
      profile.downloadPart(path, offset, length, response.getOutputStream());
    } catch (Exception e) {
      LOG.error("Error downloading file", e);
      // Once bytes have been flushed, the error is rethrown and the handlers below leave it to
      // Jetty, which cuts the response short so the client sees the failure.
      if (!response.isCommitted()) {
        // reset clears headers and buffered output, including the octet-stream content type, which
        // is why the JSON content type is set again below.
        response.reset();
        response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        jsonMapper.writeValue(response.getOutputStream(), Map.of(
                "success", false,
                "error", Objects.toString(e.getMessage(), "")
            ));
      } else {
        throw e;
      }
    }
  }

  @PostMapping(path = "/upload")
  public Response upload(@PathVariable("profile") String profileName,
                         @RequestParam("path") String path,
                         @RequestParam("offset") long offset,
                         HttpServletRequest request) throws Exception {
    FtpProfile profile = profiles.profile(profileName);
    // The request body is passed as a stream to uploadPart at the given offset and is closed once
    // that call returns or throws.
    try (InputStream input = request.getInputStream()) {
      profile.uploadPart(path, offset, input);
    }
    return success();
  }

  /**
   * Spring picks the handler whose exception type matches most closely, so the Exception handler
   * below only receives errors that this one and the IOException handler do not match.
   */
  @ExceptionHandler(FtpError.class)
  ResponseEntity<?> handleFtpException(FtpError e, HttpServletResponse response) {
    if (response.isCommitted()) {
      throw e;
    }
    // Quiet FTP errors are logged at info level without a stack trace; all others are logged with
    // the full exception.
    if (e.isQuiet()) {
      LOG.info(e.getLogMessage());
    } else {
      LOG.error(e.getLogMessage(), e);
    }
    // FTP failures are reported with status 200 and an error message, leaving the client to read
    // the JSON body to detect the failure.
    return Responses.jsonErr(HttpStatus.OK, e.getMessage());
  }

  @ExceptionHandler(IOException.class)
  ResponseEntity<?> handleIOException(IOException e) {
    LOG.error("Error processing FTP request", e);
    return Responses.jsonErr(HttpStatus.OK, e.getMessage());
  }

  @ExceptionHandler(Exception.class)
  ResponseEntity<?> handleException(Exception e, HttpServletResponse response) throws Exception {
    if (response.isCommitted()) {
      throw e;
    }
    LOG.error("Error processing FTP request", e);
    // Unexpected errors are the only ones reported with status 500.
    return Responses.jsonErr(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
  }

  private static Response success() {
    return new Response(true, null);
  }

  private static Response success(Object payload) {
    return new Response(true, payload);
  }

  /**
   * Serialized as a JSON object with the fields success and payload.
   */
  public record Response(boolean success, Object payload) {}
}
