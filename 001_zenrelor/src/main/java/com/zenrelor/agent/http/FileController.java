/*
 * Serves filesystem work for a named profile under /files/{profile}, where each endpoint looks up
 * a FilesystemProfile through the factory and delegates to it. Downloads go to the inherited
 * download method, and this class fills in the base class's getFileSize and writeOutputFile hooks
 * from the profile. Uploads take three calls tied together by the shared Uploads registry:
 * /upload/start returns an id, /upload/part writes numbered parts at given offsets, and
 * /upload/complete assembles the listed parts into the target file.
 */
package com.zenrelor.agent.http;

import com.zenrelor.agent.config.ServiceProfileFactory;
import com.zenrelor.agent.file.BatchScanOperation;
import com.zenrelor.agent.file.ByteRange;
import com.zenrelor.agent.file.CreateFolderOperation;
import com.zenrelor.agent.file.DeleteFileOperation;
import com.zenrelor.agent.file.DeleteFolderOperation;
import com.zenrelor.agent.file.ExtendedFileMetadata;
import com.zenrelor.agent.file.FileMetadata;
import com.zenrelor.agent.file.FileMoveMetadata;
import com.zenrelor.agent.file.FileOperation;
import com.zenrelor.agent.file.FilePosition;
import com.zenrelor.agent.file.FileRename;
import com.zenrelor.agent.file.FilesystemException;
import com.zenrelor.agent.file.FilesystemProfile;
import com.zenrelor.agent.file.FolderQuery;
import com.zenrelor.agent.file.UploadContext;
import com.zenrelor.agent.file.UploadPart;
import com.zenrelor.agent.file.UploadPartSubmit;
import com.zenrelor.agent.file.UploadSubmit;
import com.zenrelor.agent.file.Uploads;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/files/{profile}", produces = MediaType.APPLICATION_JSON_VALUE)
class FileController extends BaseFileController {
    private final ServiceProfileFactory<FilesystemProfile> files;
    private final Uploads uploads;

    /**
     * Both collaborators are required; a missing one fails construction with
     * IllegalArgumentException.
     */
    FileController(ServiceProfileFactory<FilesystemProfile> files, Uploads uploads) {
        Assert.notNull(files, "ServerConfig not injected");
        Assert.notNull(uploads, "Uploads not injected");
        this.files = files;
        this.uploads = uploads;
    }

    @RequestMapping(path = "/list", method = RequestMethod.POST)
    List<FileMetadata> listFiles(@PathVariable("profile") String profile,
                                 @Valid @RequestBody FolderQuery command) {
        return files.profile(profile).rawFileList(command.getPath(), command.getPattern(), command.isRecurse());
    }

    @RequestMapping(path = "/metadata", method = RequestMethod.GET)
    @ResponseBody
    ExtendedFileMetadata metadata(@PathVariable("profile") String profile,
                                  @RequestParam("path") String path,
                                  @RequestParam(value = "fileOnly", defaultValue = "true") boolean fileOnly) {
        // With the default fileOnly=true, a directory or any other non-regular entry is rejected
        // with FilesystemException; callers must pass fileOnly=false to get metadata for a folder.
        ExtendedFileMetadata metadata = files.profile(profile).getExtendedFileMetadata(path);
        if (fileOnly && !metadata.isRegularFile()) {
            throw new FilesystemException(path, "Not a regular file");
        }
        return metadata;
    }

    @RequestMapping(path = "/rename", method = RequestMethod.POST)
    FileMetadata renameFile(@PathVariable("profile") String profile,
                            @Valid @RequestBody FileRename command) {
        return files.profile(profile).renameFile(command.getPath(), command.getNewName());
    }

    @RequestMapping(path = "/move", method = RequestMethod.POST)
    FileMetadata moveFile(@PathVariable("profile") String profile,
                          @Valid @RequestBody FileOperation command) {
        return files.profile(profile).moveFile(command.getPath(), command.getNewPath());
    }

    /**
     * The three batch endpoints take the same BatchScanOperation: csv/scan and csv/parse return a
     * FilePosition, while file/scan returns FileMoveMetadata.
     */
    @RequestMapping(path = "/csv/scan", method = RequestMethod.POST)
    FilePosition batchScanCsvFiles(@PathVariable("profile") String profile,
                                   @Valid @RequestBody BatchScanOperation operation) {
        return files.profile(profile).batchScanCsvFiles(operation);
    }

    @RequestMapping(path = "/file/scan", method = RequestMethod.POST)
    FileMoveMetadata scanAllFiles(@PathVariable("profile") String profile,
                                  @Valid @RequestBody BatchScanOperation operation) {
        return files.profile(profile).batchScanFiles(operation);
    }

    @RequestMapping(path = "/csv/parse", method = RequestMethod.POST)
    FilePosition batchParseCsvFile(@PathVariable("profile") String profile,
                                   @Valid @RequestBody BatchScanOperation operation) {
        return files.profile(profile).batchReadCsvFile(operation);
    }

    /**
     * Override used by the inherited download handling; it returns the file's size as reported by
     * the profile.
     */
    @Override
    public long getFileSize(String profile, String path) {
        return files.profile(profile).fileSize(path);
    }

    /**
     * Override that writes the bytes of byteRange from the file to output through the profile.
     */
    @Override
    public void writeOutputFile(String profile, String path, ByteRange byteRange, OutputStream output) {
        files.profile(profile).downloadBinaryFile(path, byteRange, output);
    }

    @RequestMapping(path = "/download", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    void download(@PathVariable("profile") String profile,
                  @RequestParam("path") String path,
                  @RequestHeader(value = "Range", required = false) String range,
                  HttpServletRequest request,
                  HttpServletResponse response) throws IOException {
        // GET and HEAD are both mapped here, and the method name is passed on together with the
        // raw Range header, which may be null.
        download(request.getMethod(), profile, path, range, response);
    }

    @RequestMapping(path = "/upload/start", method = RequestMethod.POST)
    Map<String, Object> startUpload(@PathVariable("profile") String profile,
                                    @RequestParam("path") String path) {
        Assert.hasLength(path, "Target path is not provided");
        // The target path is resolved through the profile before the upload is registered, so the
        // destination is fixed at start. Only the id is returned, and it must accompany every
        // later part and completion call.
        UploadContext context = uploads.startUpload(files.profile(profile).pathFor(path));
        return Collections.singletonMap("id", context.getId());
    }

    @RequestMapping(path = "/upload/part", method = {RequestMethod.PUT, RequestMethod.POST})
    UploadPartSubmit uploadPart(@PathVariable("profile") String profile,
                                @RequestParam("id") String uploadId,
                                @RequestParam("part") Integer uploadPart,
                                @RequestParam("offset") Long offset,
                                HttpServletRequest request) throws IOException {
        // These checks run before the upload lookup, so a missing id, part number or offset fails
        // with IllegalArgumentException before any body is read.
        Assert.hasLength(uploadId, "Upload ID is not provided");
        Assert.notNull(uploadPart, "Upload part no. is not provided");
        Assert.notNull(offset, "Offset is required");

        UploadContext context = uploads.getUpload(uploadId);
        // An unknown or already removed id fails here, also before the body is touched.
        Assert.notNull(context, "No upload id: " + uploadId);
        UploadPart part;
        // The request body holds the raw part bytes. try-with-resources closes the stream once
        // uploadPart has consumed it, and the part's checksum is returned with its number for the
        // completion call.
        try (InputStream input = request.getInputStream()) {
            part = context.uploadPart(uploadPart, offset, input);
        }
        return new UploadPartSubmit(uploadPart, part.getChecksum());
    }

    @RequestMapping(path = "/upload/complete", method = RequestMethod.POST)
    FileMetadata finishUpload(@PathVariable("profile") String profile,
                              @RequestParam("id") String uploadId,
                              @RequestBody UploadSubmit parts) {
        Assert.hasLength(uploadId, "Upload ID is not provided");
        UploadContext context = uploads.getUpload(uploadId);
        Assert.notNull(context, "No upload found: " + uploadId);

        // Existence is sampled before finishUpload runs, since finishing may create the target;
        // getUploadedFileInfo receives this flag so it can tell a new file from a replaced one.
        boolean existed = Files.exists(context.getTargetPath());

        // The upload is finished using the query parameter id, the same id the context above was
        // looked up by.
        Path result = uploads.finishUpload(uploadId, parts.getParts(), parts.isOverwrite());
        return files.profile(profile).getUploadedFileInfo(result, existed);
    }

    /**
     * Creates folderPath under parentFolder and returns, under folder_path, whatever path string
     * the profile reports.
     */
    @RequestMapping(path = "/mkdirs", method = RequestMethod.POST)
    Map<String, String> createFolder(@PathVariable("profile") String profileName,
                                     @Valid @RequestBody CreateFolderOperation operation) {
        FilesystemProfile profile = files.profile(profileName);
        String resultPath = profile.createFolder(operation.getParentFolder(), operation.getFolderPath());
        return Map.of("folder_path", resultPath);
    }

    /**
     * Deletes a single file through the profile and echoes back the path the profile returns.
     */
    @RequestMapping(path = "/delete_file", method = RequestMethod.POST)
    Map<String, String> deleteFile(@PathVariable("profile") String profileName,
                                   @Valid @RequestBody DeleteFileOperation operation) {
        FilesystemProfile profile = files.profile(profileName);
        String resultPath = profile.deleteFile(operation.getPath());
        return Map.of("path", resultPath);
    }

    /**
     * The recursive flag goes to deleteFolder, which decides how a non-empty folder is handled;
     * the reply echoes the path the profile returns.
     */
    @RequestMapping(path = "/delete_folder", method = RequestMethod.POST)
    Map<String, String> deleteFolder(@PathVariable("profile") String profileName,
                                     @Valid @RequestBody DeleteFolderOperation operation) {
        FilesystemProfile profile = files.profile(profileName);
        String resultPath = profile.deleteFolder(operation.getPath(), operation.isRecursive());
        return Map.of("path", resultPath);
    }
}
