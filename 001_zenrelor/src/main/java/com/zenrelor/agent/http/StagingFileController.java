/*
 * Serves downloads from the staging area by supplying staging-specific file size, byte writing and
 * log name to the shared download logic of BaseFileController. All three overrides ignore the
 * profile argument and use one StagingArea, which is why download passes null for the profile.
 */
package com.zenrelor.agent.http;

import com.zenrelor.agent.file.ByteRange;
import com.zenrelor.agent.file.StagingArea;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/staging", produces = "application/json")
class StagingFileController extends BaseFileController {

    private final StagingArea stagingArea;

    StagingFileController(StagingArea stagingArea) {
        this.stagingArea = stagingArea;
    }

    @Override
    public long getFileSize(String profile, String path) {
        return stagingArea.fileSize(path);
    }

    @Override
    public void writeOutputFile(String profile, String path, ByteRange byteRange, OutputStream output) {
        stagingArea.download(path, byteRange, output);
    }

    @Override
    public String getLoggedProfileName(String profile) {
        return "staging";
    }

    /**
     * GET and HEAD both map here. The request's actual method string is forwarded along with the
     * raw, optional Range header.
     */
    @RequestMapping(path = "/download", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    void download(@RequestParam("path") String path,
                  @RequestHeader(value = "Range", required = false) String range,
                  HttpServletRequest request, HttpServletResponse response) throws IOException {
        download(request.getMethod(), null, path, range, response);
    }
}
