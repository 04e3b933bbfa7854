/*
 * Exposes SMB operations over HTTP POST, with the profile name in the path choosing which
 * configured SMB profile handles the call. Most endpoints take a validated JSON body, run one
 * SmbProfile call through exec and wrap its return value with Responses.success. Download streams
 * bytes instead, and upload reads the raw request body. Failures go to two exception handlers:
 * SMB, servlet, binding and body conversion errors become a JSON error with HTTP 200, and anything
 * else becomes a JSON error with HTTP 500.
 */
package com.zenrelor.agent.http;

import com.hierynomus.smbj.common.SMBRuntimeException;
import com.zenrelor.agent.config.ServiceProfileFactory;
import com.zenrelor.agent.smb.SmbProfile;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;

import java.io.OutputStream;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConversionException;
import org.springframework.validation.BindException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
@RequestMapping(value = "/smb/{profile}")
class SmbController {
    private static final Logger LOG = LoggerFactory.getLogger(SmbController.class);

    /**
     * Looks up the SmbProfile by name on each request; this class keeps no profile between calls.
     */
    private final ServiceProfileFactory<SmbProfile> profiles;

    SmbController(ServiceProfileFactory<SmbProfile> profiles) {
        this.profiles = profiles;
    }

    /**
     * Shared path for the JSON endpoints. The profile lookup and the operation both run inside the
     * handler call, so any exception from either reaches the exception handlers below before
     * anything is written.
     */
    private ResponseEntity<?> exec(String profileName, Function<SmbProfile, Object> makeResult) {
        Object result = makeResult.apply(profiles.profile(profileName));
        return Responses.success(result);
    }

    @PostMapping("/connect")
    Object connect(@PathVariable("profile") String profile) {
        return exec(profile, SmbProfile::detail);
    }

    @PostMapping("/list")
    Object list(@PathVariable("profile") String profile,
                @Valid @RequestBody SmbPayload body) {
        return exec(profile, s -> s.list(body.path));
    }

    @PostMapping("/create_folder")
    Object createFolder(@PathVariable("profile") String profile,
                        @Valid @RequestBody SmbPayload body) {
        return exec(profile, s -> s.createDirectory(body.path));
    }

    @PostMapping("/delete")
    Object deleteEntry(@PathVariable("profile") String profile,
                       @Valid @RequestBody SmbPayload body) {
        // recursive is a nullable Boolean and is passed on as is, because the payload does not
        // require it.
        return exec(profile, s -> s.deleteEntry(body.path, body.recursive));
    }

    @PostMapping("/metadata")
    Object getMetadata(@PathVariable("profile") String profile,
                       @Valid @RequestBody SmbPayload body) {
        return exec(profile, s -> s.getEntryMetadata(body.path));
    }

    @PostMapping("/download")
    ResponseEntity<StreamingResponseBody> downloadFile(@PathVariable("profile") String profile,
                                                       @Valid @RequestBody SmbPayload body) {
        // The read handler is built before the response starts, so a bad profile or bad arguments
        // fail here and still get a normal JSON error. Only errors raised while streaming can
        // happen after bytes are sent.
        Consumer<OutputStream> readHandler = profiles.profile(profile)
                .readFilePartHandler(body.path, body.offset, body.length);
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(output -> {
                    try {
                        readHandler.accept(output);
                    } catch (Exception e) {
                        LOG.error("Failed SMB downloading", e);
                        throw e;
                    }
                });
    }

    @PostMapping("/upload")
    Object uploadFile(@PathVariable("profile") String profile,
                      @RequestParam("path") @NotBlank String path,
                      @RequestParam("offset") @PositiveOrZero long offset,
                      HttpServletRequest request) throws Exception {
        // The body is taken as raw bytes to write from offset. try-with-resources closes the
        // stream as soon as exec returns, so writeFilePart has to finish reading it before
        // returning.
        try (ServletInputStream input = request.getInputStream()) {
            return exec(profile, s -> s.writeFilePart(path, offset, input));
        }
    }

    /**
     * offset and length are boxed and are null when absent. The constraints reject only a negative
     * offset and a zero or negative length. They apply to the JSON endpoints, since upload takes
     * query parameters.
     */
    record SmbPayload(@NotBlank(message = "'path' should be not blank") String path,
                      Boolean recursive,
                      @PositiveOrZero Long offset,
                      @Positive Integer length) {
    }

    /**
     * These errors are sent as a JSON error body with HTTP 200, so callers must check the body,
     * not the status. Field errors are sorted so the message is the same every time. Once a
     * download has sent bytes, the error is rethrown, so Jetty cuts the response short.
     */
    @ExceptionHandler({SMBRuntimeException.class, ServletException.class, BindException.class,
            HttpMessageConversionException.class})
    ResponseEntity<?> handleBusinessException(Exception exception, HttpServletResponse response) throws Exception {
        // A committed response already has its status and some bytes sent, so a JSON error body
        // can no longer replace it.
        if (response.isCommitted()) {
            throw exception;
        }
        LOG.error("Exception while processing SMB request", exception);
        String errorMessage;
        // Also covers @Valid body failures, because Spring's MethodArgumentNotValidException
        // extends BindException. Example: a blank path and length 0 give "length: <message>; path:
        // 'path' should be not blank", with length first after sorting.
        if (exception instanceof BindException e) {
            errorMessage = e.getBindingResult().getFieldErrors().stream()
                    .map(x -> x.getField() + ": " + x.getDefaultMessage())
                    .sorted()
                    .collect(Collectors.joining("; "));
        } else {
            errorMessage = exception.getMessage();
        }
        return Responses.jsonErr(HttpStatus.OK, errorMessage);
    }

    /**
     * Catches what the handler above does not. Spring picks the closest matching exception type,
     * so the four listed types are handled there, not here. Unlike those, these failures return
     * HTTP 500.
     */
    @ExceptionHandler(Exception.class)
    ResponseEntity<?> handleGeneralFailure(Exception exception, HttpServletResponse response) throws Exception {
        if (response.isCommitted()) {
            throw exception;
        }
        LOG.error("Failed to process SMB request", exception);
        return Responses.jsonErr(HttpStatus.INTERNAL_SERVER_ERROR, exception.getMessage());
    }
}
