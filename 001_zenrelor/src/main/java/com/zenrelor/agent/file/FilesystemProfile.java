/*
 * Exposes a directory tree under a normalized base path as a service profile. Operations take
 * client-supplied relative paths, resolve them through pathFor, act on them with java.nio or
 * commons-io, and report results as paths relative to the base. Besides listing, reading, writing,
 * appending, moving and deleting, it edits and pages CSV files. It also drives batch scans that
 * pick one matching file, can stage it under a timestamped .processing name, and parse it in
 * chunks from a byte offset carried in the BatchScanOperation. Checked I/O errors are rethrown as
 * unchecked exceptions, mostly FilesystemException.
 */
package com.zenrelor.agent.file;

import com.google.common.collect.ImmutableList;
import com.zenrelor.agent.config.Configuration;
import com.zenrelor.agent.config.ServiceProfile;
import com.zenrelor.agent.file.csv.CSVFormat;
import com.zenrelor.agent.file.csv.CSVParser;
import com.zenrelor.agent.file.csv.CSVPrinter;
import com.zenrelor.agent.file.csv.CSVRecord;
import com.zenrelor.agent.file.csv.EncodingCharLocator;
import com.zenrelor.agent.file.csv.FileCharsetDetector;
import com.zenrelor.agent.http.MalformedRequestException;
import com.zenrelor.agent.http.TransferUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class FilesystemProfile extends ServiceProfile {

    private static final Logger LOG = LoggerFactory.getLogger(FilesystemProfile.class);

    /**
     * Cap on entries returned by listUpdatedFiles; it is applied during directory iteration,
     * before sorting.
     */
    private static final int MAX_UPDATED_FILES_COUNT = 1000;
    /**
     * 50 MiB, i.e. 52,428,800 bytes; getFileContent rejects larger files because it loads the
     * whole file into memory and Base64-encodes it, which grows it by a third.
     */
    private static final int MAX_GET_FILE_SIZE = 50 * 1024 * 1024;

    /**
     * String.matches checks the whole file name, so names built by toStagedFile such as
     * report.csv.1234.processing match, while x.processing without a numeric segment does not.
     */
    private static final String STAGING_REGEX = ".*\\.\\d+\\.processing";
    private static final String STAGING_SUFFIX = ".processing";

    /**
     * File already exists and is not a directory
     */
    public static final String FILE_EXIST_AND_IS_NOT_DIR_MSG = "File already exists and is not a directory";

    /**
     * Target file is a directory
     */
    public static final String FILE_IS_DIR_MSG = "Target file is a directory";

    /**
     * Target file is not a directory
     */
    public static final String FILE_IS_NOT_DIR_MSG = "Target file is not a directory";

    public static final String CANNOT_DELETE_BASE = "Cannot delete the profile base folder";

    public static final String CANNOT_DELETE_NON_EMPTY_FOLDER = "Tried to delete a non-empty folder";

    /**
     * Static root mount path where files should be stored
     */
    private final Path basePath;

    /**
     * Builds a profile with no configuration (null goes to the superclass); normalizing the base
     * lets deleteFolder's equality test and renameFile's startsWith test compare against a cleaned
     * form.
     */
    public FilesystemProfile(String name, Path basePath) {
        super(name, null);
        this.basePath = basePath.normalize();
    }

    protected FilesystemProfile(String name, String basePath) {
        this(name, Paths.get(basePath));
    }

    /**
     * Reads the mount point from the required "base" key; getStringRequired is given the message
     * "No mount point defined" for when it is absent.
     */
    public FilesystemProfile(String name, Configuration config) {
        super(name, config);
        String path = config.getStringRequired("base", "No mount point defined");
        basePath = Paths.get(path).normalize();
    }

    /**
     * Calculates an absolute path for a given relative path.
     */
    public Path pathFor(String relativePath) {
        // Does not require the path to exist.
        return pathFor(relativePath, false);
    }

    /**
     * Resolve the absolute path for a relative path.
     *
     * @return the absolute path
     */
    public Path pathFor(String relativePath, boolean mustExist) {
        // Resolution is delegated to FileOps.safeResolve with the normalized base; public
        // operations that accept a relative target resolve it here.
        return FileOps.safeResolve(basePath, relativePath, mustExist);
    }

    protected List<Path> listAll(String relativePath, DirectoryStream.Filter<Path> filter) {
        // A negative limit means no cap on the number of entries.
        return listAll(relativePath, filter, -1);
    }

    protected List<Path> listAll(String relativePath, DirectoryStream.Filter<Path> filter, int maxFiles) {
        // The filter runs inside the directory stream, so a filter that throws an unchecked
        // exception aborts the whole listing.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(pathFor(relativePath), filter)) {
            List<Path> result = new ArrayList<>();
            int count = 0;
            for (Path path : stream) {
                // The cap applies in the stream's own order, before the sort below, so with more
                // entries than maxFiles the kept entries depend on the filesystem, not on name
                // order.
                if (maxFiles > 0 && count >= maxFiles) {
                    break;
                }
                result.add(path);
                count++;
            }
            // Sorts by the first name element of each entry's file name, which for a single file
            // name is the name itself; null keys would sort first.
            result.sort(Comparator.comparing(p -> p.getFileName().getName(0),
                Comparator.nullsFirst(Comparator.naturalOrder())));
            return result;
        } catch (IOException | DirectoryIteratorException ex) {
            // DirectoryIteratorException is the unchecked wrapper the stream's iterator throws for
            // I/O errors during iteration, so both kinds of failure end here.
            throw new RuntimeException("Directory listing failed", ex);
        }
    }

    public List<String> folderList(String target) {
        // Files::isDirectory serves as the stream filter, so only subdirectories are returned,
        // sorted by name.
        return listAll(target, Files::isDirectory)
            .stream()
            .map(p -> p.getFileName().toString())
            .toList();
    }

    /**
     * Each entry is a two-element list of the file name and "dir" or "file"; Files.isDirectory
     * follows symlinks, so a link to a directory is reported as "dir".
     */
    public List<List<String>> fileList(String target) {
        return listAll(target, p -> true)
            .stream()
            .map(p -> Arrays.asList(p.getFileName().toString(), Files.isDirectory(p) ? "dir" : "file"))
            .toList();
    }

    /**
     * Walks the tree under an existing target with a PathMatcherVisitor built from the base and
     * the optional glob, and returns the files the visitor collected.
     */
    public List<FileMetadata> rawFileList(String target, String glob, boolean recurse) {
        if (glob == null) {
            LOG.info("File listing started for '{}'", target);
        } else {
            LOG.info("File listing started for '{}' using glob = {}", target, glob);
        }

        PathMatcherVisitor visitor = PathMatcherVisitor.start(basePath, glob);

        try {
            // With recurse off the depth is 1, so only the direct entries of the target are
            // visited.
            Files.walkFileTree(pathFor(target, true), EnumSet.noneOf(FileVisitOption.class),
                recurse ? Integer.MAX_VALUE : 1, visitor); // IO-intensive operation
        } catch (IOException e) {
            throw new FilesystemException(e.getMessage());
        } finally {
            // Runs in finally so the match counts and duration are logged even when the walk
            // fails.
            LOG.info("File listing complete; {}/{} files matched within {}ms", visitor.matched(), visitor.total(),
                visitor.duration().toMillis());
        }
        // Returns a new ArrayList so callers can modify the result.
        return new ArrayList<>(visitor.files());
    }

    /**
     * Returns the latest of the last-modified, creation and (where available) unix ctime timestamps.
     */
    private FileTime getBestEffortFileTimestamp(Path path) {
        BasicFileAttributes attributes;
        try {
            attributes = Files.getFileAttributeView(path, BasicFileAttributeView.class).readAttributes();
        } catch (IOException e) {
            // Inside listUpdatedFiles's filter this unchecked exception escapes listAll, which
            // only catches IOException and DirectoryIteratorException.
            throw new FileAttributeReadException(path, e);
        }
        FileTime lastModified = attributes.lastModifiedTime();
        FileTime created = attributes.creationTime();

        FileTime ctime;
        try {
            // The unix view exists only on POSIX-style filesystems; elsewhere the call throws (for
            // example UnsupportedOperationException) and ctime drops out of the comparison.
            ctime = (FileTime) Files.readAttributes(path, "unix:ctime").get("ctime");
        } catch (Exception ignored) {
            ctime = null;
        }
        // Taking the maximum counts a file as updated when any of the three times moved; a chmod,
        // for example, changes ctime but not the last-modified time. orElseThrow fires only if all
        // three were null.
        return Stream.of(lastModified, created, ctime)
            .filter(Objects::nonNull)
            .max(Comparator.naturalOrder())
            .orElseThrow();
    }

    /**
     * List updated files in a given directory (single level).
     *
     * @param sinceEpoch only return files after this time instant (epoch seconds)
     */
    public List<Map<String, Object>> listUpdatedFiles(String target, long sinceEpoch) {
        // FileTime.to truncates to whole seconds and the comparison is strict: a latest timestamp
        // of 1000.9 s becomes 1000 and is excluded when sinceEpoch is 1000. At most
        // MAX_UPDATED_FILES_COUNT matches are kept.
        return listAll(target, p -> getBestEffortFileTimestamp(p).to(TimeUnit.SECONDS) > sinceEpoch, MAX_UPDATED_FILES_COUNT)
            .stream()
            .map(this::fileInfo)
            .toList();
    }

    public Map<String, Object> fileInfo(String target) {
        // Not resolved with mustExist, so a missing file surfaces as the IOException from
        // readAttributes, wrapped in FilesystemException.
        Path path = pathFor(target);
        return fileInfo(path);
    }

    Map<String, Object> fileInfo(Path path) {
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);

            // relativize throws IllegalArgumentException when the path and the base are of
            // different kinds, which is reported below as a malformed request.
            String relPath = basePath.relativize(path).toString();
            // Forces a leading separator: base /data and path /data/a/b.txt give a/b.txt from
            // relativize, and the stored value is /a/b.txt, using the platform separator.
            if (!relPath.startsWith(File.separator)) {
                relPath = File.separator + relPath;
            }
            result.put("path", relPath);
            result.put("bytes", attrs.size());
            // Whole seconds, truncated; csvReadLines compares this against its ifModifiedSince
            // argument.
            result.put("modified", attrs.lastModifiedTime().to(TimeUnit.SECONDS));
            // Returned read-only; callers that add keys copy it into a new LinkedHashMap, which
            // keeps path, bytes and modified at the front.
            return Collections.unmodifiableMap(result);
        } catch (IllegalArgumentException e) {
            throw new MalformedRequestException("Path is invalid or not accessible: " + e.getMessage());
        } catch (IOException e) {
            throw new FilesystemException(e);
        }
    }

    public UploadedFileMetadata getUploadedFileInfo(Path path, boolean existedBefore) {
        // The path is used as given, not resolved through pathFor.
        return new UploadedFileMetadata(basePath, path, existedBefore);
    }

    public ExtendedFileMetadata getExtendedFileMetadata(String target) {
        // Requires the target to exist.
        Path path = pathFor(target, true);
        return new ExtendedFileMetadata(basePath, path);
    }

    public String getFileContent(String target) {
        Path path = pathFor(target);
        // isRegularFile follows symlinks and is false for missing paths, so both missing files and
        // non-files land in the else branch.
        if (Files.isRegularFile(path)) {
            try {
                // The basic "size" attribute is a Long; checking it first avoids reading an
                // oversized file at all.
                long size = (Long) Files.getAttribute(path, "size");
                if (size > MAX_GET_FILE_SIZE) {
                    throw new FilesystemException(target, "File is too large. Maximum %d bytes.".formatted(MAX_GET_FILE_SIZE));
                }

                try (FileInputStream inp = new FileInputStream(path.toFile())) {
                    return Base64.getEncoder().encodeToString(IOUtils.toByteArray(inp));
                }
            } catch (IOException e) {
                throw new FilesystemException(e);
            }
        } else {
            throw new FilesystemException(target, "not found or not a file");
        }
    }

    public Map<String, Object> putFileContent(String target, String content) {
        Path path = pathFor(target);
        // Accepts a missing path, which gets created, or an existing regular file; a directory is
        // refused. notExists is false when existence can't be determined, so such paths also face
        // the isRegularFile check.
        if (!Files.notExists(path) && !Files.isRegularFile(path)) {
            throw new FilesystemException(target, "not a file");
        }
        // FileOutputStream without append truncates an existing file, so the decoded bytes replace
        // the whole content.
        try (FileOutputStream out = new FileOutputStream(path.toFile())) {
            IOUtils.write(TransferUtils.decodeBase64(content), out);
        } catch (IOException e) {
            throw new FilesystemException(e);
        }

        return fileInfo(path);
    }

    public Map<String, Object> appendToFile(String target, String content, String encoding) {
        Path path = pathFor(target);
        // Same existence rule as putFileContent; a missing file is created by the append stream.
        if (!Files.notExists(path) && !Files.isRegularFile(path)) {
            throw new FilesystemException(target, "not a file");
        }

        try {
            // The decoded bytes are treated as UTF-8 text and are written unchanged when the
            // file's detected charset is UTF-8.
            byte[] binContent = TransferUtils.decodeBase64(content);
            // The target charset is chosen by FileCharsetDetector from the client's encoding
            // string and the path.
            Charset ch = FileCharsetDetector.fromClientConfiguration(encoding).getCharset(path);
            int offset = 0;
            int length = binContent.length;
            LOG.debug("For target {} charset {} was detected from {} specification", target, ch.name(), encoding);
            if (!StandardCharsets.UTF_8.equals(ch)) {
                // Re-encodes into the file's charset; Java's UTF-16 encoder, for example, prefixes
                // every getBytes result with a two-byte byte-order mark, and offset skips the
                // start bytes EncodingCharLocator counts for the charset so that no such prefix
                // lands mid-file.
                binContent = new String(binContent, StandardCharsets.UTF_8).getBytes(ch);
                offset = EncodingCharLocator.getStartBytesCount(ch);
                length = binContent.length - offset;
            }
            // Append mode keeps the existing bytes and writes after them.
            try (FileOutputStream out = new FileOutputStream(path.toFile(), true)) {
                out.write(binContent, offset, length);
            }
        } catch (IOException e) {
            throw new FilesystemException(e);
        }

        return fileInfo(path);
    }

    public FileMetadata renameFile(String source, String newName) {
        // The source must exist and be a regular file; newName does not go through pathFor but is
        // resolved against the source's parent folder.
        Path path = pathFor(source, true);
        if (!Files.isRegularFile(path)) {
            throw new FilesystemException(source, "File is not a regular file");
        }

        try {
            Path newPath = path.resolveSibling(newName).normalize();
            // Both sides are made absolute and normalized, so the name ../../x applied to
            // /data/a/f.txt becomes /x and is rejected when the base is /data.
            if (!newPath.toAbsolutePath().normalize().startsWith(basePath.toAbsolutePath().normalize())) {
                throw new FilesystemException(newName, "Path is outside of the profile base folder");
            }
            // Without options Files.move throws FileAlreadyExistsException if newPath exists,
            // which is wrapped below.
            Files.move(path, newPath);
            return new FileMetadata(basePath, newPath);
        } catch (IOException e) {
            throw new FilesystemException(source, e);
        }
    }

    public FileMoveMetadata moveFile(String source, String newPath) {
        Path path = pathFor(source, true);
        if (!Files.isRegularFile(path)) {
            throw new FilesystemException(source, "File is not a regular file");
        }

        try {
            // The target is resolved against the base but need not exist.
            Path targetPath = pathFor(newPath);
            // Moving into an existing directory keeps the source's file name: source a/f.txt with
            // target b ends at b/f.txt.
            if(Files.isDirectory(targetPath)) {
                targetPath = targetPath.resolve(path.getFileName());
            }

            FileOps.move(path, targetPath);
            // Metadata receives the new location first, then the old one.
            return new FileMoveMetadata(basePath, targetPath, path);
        } catch (IOException e) {
            throw new FilesystemException(source, e);
        }
    }

    public String createFolder(String parentFolder, String folderPath) {
        // Leading separators are stripped from both parts and a null parent becomes empty, so
        // parent null with folder /x/y resolves /x/y, and parent a with folder b resolves a/b.
        Path absPath = pathFor(FileOps.removeStartSeparator(StringUtils.defaultString(parentFolder)) + File.separator +
            FileOps.removeStartSeparator(folderPath));
        // Computed before creation so it can appear in error messages.
        String relPath = FileMetadata.relativize(basePath, absPath);
        // An existing directory is accepted unchanged, making the call idempotent;
        // createDirectories also builds missing parent folders.
        if (!Files.exists(absPath)) {
            try {
                Files.createDirectories(absPath);
            } catch (IOException e) {
                throw new FilesystemException(relPath, "Cannot create directories", e);
            }
        } else if (!Files.isDirectory(absPath)) {
            throw new FilesystemException(relPath, FILE_EXIST_AND_IS_NOT_DIR_MSG);
        }
        return relPath;
    }

    public String deleteFile(String target) {
        Path path = pathFor(target, true);

        // Directories must go through deleteFolder; Files.isDirectory follows links, so a symlink
        // to a directory is refused here too.
        if (Files.isDirectory(path)) {
            throw new FilesystemException(target, FILE_IS_DIR_MSG);
        }

        try {
            Files.delete(path);
        } catch (IOException e) {
            throw new FilesystemException(target, "Cannot delete file", e);
        }

        return FileMetadata.relativize(basePath, path);
    }

    public String deleteFolder(String target, boolean recursively) {
        Path path = pathFor(target, true);

        // Any target that resolves to the base path itself is refused, whatever string reached it.
        if (path.equals(basePath)) {
            throw new FilesystemException(CANNOT_DELETE_BASE);
        } else if (!Files.isDirectory(path)) {
            throw new FilesystemException(target, FILE_IS_NOT_DIR_MSG);
        }

        try {
            if (recursively) {
                // commons-io deleteDirectory removes the contents and then the directory itself.
                FileUtils.deleteDirectory(path.toFile());
            } else {
                // Files.delete on a non-empty directory throws DirectoryNotEmptyException.
                Files.delete(path);
            }
        } catch (DirectoryNotEmptyException e) {
            throw new FilesystemException(target, CANNOT_DELETE_NON_EMPTY_FOLDER);
        } catch (IOException e) {
            throw new FilesystemException(target, "Cannot delete folder", e);
        }
        return FileMetadata.relativize(basePath, path);
    }

    /**
     * Updates the first matching line in a CSV
     *
     * @param target CSV file to modify
     * @param separator CSV column separator
     * @param quoteChar CSV quotation character
     * @param filterColumn column name to use as the line selector
     * @param filterValue column value to use as the line selector
     * @param newValues new value set to write
     * @param encoding client side expected encoding
     */
    public Map<String, Object> csvUpdateLine(String target, String separator, String quoteChar, String filterColumn, String filterValue,
                                             List<String> newValues, String encoding) {
        // Not resolved with mustExist; the existence and regular-file checks come after argument
        // validation.
        Path path = pathFor(target);
        if (separator.length() != 1) {
            throw new IllegalArgumentException("CSV separator must be exactly one character.");
        }
        if (newValues == null) {
            throw new IllegalArgumentException("CSV new values missing.");
        }
        // Only the first character of quoteChar is used; without one the quote stays char 0 when
        // handed to the format.
        char modifiedQuoteChar = 0;
        if (quoteChar != null && quoteChar.length() > 0) {
            modifiedQuoteChar = quoteChar.charAt(0);
        }

        if (!Files.exists(path) || !Files.isRegularFile(path)) {
            throw new FilesystemException(target, "file not found or invalid");
        }

        // The detected charset decodes the file and also re-encodes the rewritten content below,
        // so the file keeps its encoding.
        Charset detectedCharset = FileCharsetDetector.fromClientConfiguration(encoding).getCharset(path);
        LOG.debug("For target {} charset {} was detected from {} specification", target, detectedCharset.name(), encoding);
        // The first record supplies column names and blank lines are skipped, so blank lines do
        // not appear in the rewritten file.
        CSVFormat format = CSVFormat.DEFAULT.withFirstRecordAsHeader()
                .withDelimiter(separator.charAt(0))
                .withQuote(modifiedQuoteChar)
                .withEncoding(detectedCharset)
                .withIgnoreEmptyLines();
        // Opened read-write so one channel can be locked, read, truncated and rewritten.
        try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "rw")) {
            Long lineUpdated = null;
            FileChannel channel = raf.getChannel();
            // An exclusive lock on the whole file covers both the read and the rewrite, so other
            // processes that lock the file can't interleave; it is released before fileInfo runs.
            try (FileLock lock = channel.lock()) {
                StringWriter sw = new StringWriter(1024);
                // Parses from a stream over the locked channel, starting at its current position,
                // which is 0 for a freshly opened file.
                CSVParser csv = new CSVParser(Channels.newInputStream(channel), false, format);
                // Output records end with LF, whatever separators the input used.
                try (CSVPrinter printer = format.withRecordSeparator('\n').print(sw)) {
                    // The map gives each column name its index; the header array below is rebuilt
                    // from those indexes, so each name's index decides its output column.
                    Map<String, Integer> headerMap = csv.getHeaderMap(); // order is important!
                    Integer filterColumnIndex = headerMap.get(filterColumn);
                    if (filterColumnIndex == null) {
                        throw new FilesystemException(target, "Can't find column [" + filterColumn + "] in the CSV file");
                    }
                    // newValues must supply exactly one value per header column, in header order.
                    if (headerMap.size() != newValues.size()) {
                        throw new FilesystemException(target, "CSV file has " + format.getHeader().length + " columns but " +
                            newValues.size() + " values were provided");
                    }

                    String[] header = new String[csv.getHeaderMap().size()];
                    headerMap.forEach((hdr, index) -> header[index] = hdr);
                    printer.printRecord((Object[]) header);
                    for (CSVRecord record : csv) {
                        String value = record.get(filterColumnIndex);
                        // Only the first matching record is replaced; the comparison is exact and
                        // case-sensitive, and a null filterValue never matches.
                        if (lineUpdated == null && value != null && value.equals(filterValue)) {
                            // The parser's record number for the matched row is what the result
                            // reports as line_updated.
                            lineUpdated = csv.getRecordNumber();
                            printer.printRecord(newValues.toArray());
                        } else {
                            printer.printRecord(record);
                        }
                    }
                }
                // When nothing matched, the file is left untouched; otherwise it is overwritten in
                // full with the buffered content.
                if (lineUpdated != null) {
                    // Seeking the RandomAccessFile moves the shared channel position back to 0, so
                    // after truncation the write starts at the beginning.
                    raf.seek(0);
                    channel.truncate(0);
                    channel.write(ByteBuffer.wrap(sw.toString().getBytes(detectedCharset)));
                }
            }
            // line_updated is null when no row matched.
            Map<String, Object> info = new LinkedHashMap<>(fileInfo(path));
            info.put("line_updated", lineUpdated);
            return info;
        } catch (IOException e) {
            throw new FilesystemException("Error parsing CSV file at " + target, e);
        }
    }

    /**
     * Parses CSV from the operation's validOffset onward, handing each record to recordCollector
     * (null when only counting), and returns the byte position where parsing stopped.
     */
    private long csvReadLinesFromPosition(Path fileToScan, BatchScanOperation operation, Consumer<List<String>> recordCollector, MutableInt recordCount) throws IOException {
        FileCharsetDetector detector = FileCharsetDetector.fromClientConfiguration(operation.getEncoding());
        Charset detectedCharset = detector.getCharset(fileToScan.toAbsolutePath());
        LOG.debug("For target {} charset {} was detected from {} specification", fileToScan, detectedCharset.name(),
                operation.getEncoding());
        // Stores the detected charset name back into the operation, so the caller sees the
        // encoding that was actually used.
        operation.setEncoding(detectedCharset.name());
        try (FileChannel ch = FileChannel.open(fileToScan, StandardOpenOption.READ);
                InputStream is = Channels.newInputStream(ch.position(operation.getValidOffset()))) {
            long newPosition = Csv.parseFromStream(is, operation, recordCollector, recordCount);
            // When the detector is not in its default configuration, the charset's start-byte
            // count from EncodingCharLocator is subtracted from the returned position.
            return detector.isDefaultConfiguration() ?
                    newPosition :
                    newPosition - EncodingCharLocator.getStartBytesCount(detectedCharset);
        }
    }

    private Optional<Path> findMatchingFile(Path folderToScan, String glob, boolean recurse) throws IOException {
        return findMatchingFile(folderToScan, glob, null, recurse);
    }

    private Optional<Path> findMatchingFile(Path folderToScan, String glob, PathMatcher andMatcher, boolean recurse) throws IOException {
        // A null glob matches everything; the glob is tested against the file name only (see the
        // filter below), so patterns with directory parts never match.
        PathMatcher originalMatcher = glob == null ?
            path -> true :
            FileSystems.getDefault().getPathMatcher("glob:" + glob);
        // andMatcher adds a second required condition, used by batchScanCsvFiles to demand a .csv
        // suffix when no pattern is given.
        PathMatcher matcher = andMatcher == null ?
            originalMatcher :
            path -> andMatcher.matches(path) && originalMatcher.matches(path);
        // Files.walk has no depth limit and includes the start directory, which the isRegularFile
        // test drops; try-with-resources closes the stream and its directory handles.
        try (Stream<Path> files = recurse ? Files.walk(folderToScan) : Files.list(folderToScan)) {
            // Hidden files and already staged files are skipped, and the first match in stream
            // order wins; that order is unsorted, so among several matches the filesystem decides.
            return files
                .filter(path -> Files.isRegularFile(path) && !isHiddenFile(path) && !isStagedFile(path) && matcher.matches(path.getFileName()))
                .findFirst();
        }
    }

    private Path renameFileForProcessing(Path source) throws IOException {
        // REPLACE_EXISTING lets the move overwrite a staged file that has the same name.
        return Files.move(source, toStagedFile(source), StandardCopyOption.REPLACE_EXISTING);
    }

    private Path toStagedFile(Path source) {
        // Appends the current time in milliseconds and .processing, e.g. data.csv becomes
        // data.csv.1234.processing, which isStagedFile recognises.
        return source.resolveSibling(source.getFileName() + "." + System.currentTimeMillis() + STAGING_SUFFIX);
    }

    private boolean isHiddenFile(Path path) {
        try {
            // On POSIX systems Files.isHidden is true for names that start with a dot.
            return Files.isHidden(path);
        } catch (IOException e) {
            throw new FilesystemException(e);
        }
    }

    private boolean isStagedFile(Path file) {
        return file.getFileName().toString().matches(STAGING_REGEX);
    }

    /**
     * Finds one matching file in the scan folder, stages it and reports both locations; returns
     * null when nothing matches.
     */
    public FileMoveMetadata batchScanFiles(BatchScanOperation operation) {
        LOG.debug("Doing folder scan: {}", operation);
        Path scanFolder = pathFor(operation.getPath(), true);
        try {
            Optional<Path> found = findMatchingFile(scanFolder, operation.getPattern(), operation.isRecurse());
            if (found.isEmpty()) {
                return null;
            }
            Path fileToProcess = found.get();
            LOG.debug("Found file: {}", fileToProcess);

            Path originalPath = fileToProcess;
            Assert.notNull(fileToProcess, "File must exist here");
            if (!isStagedFile(fileToProcess)) {
                // In no-rename mode the file stays where it is; only the staged name it would get
                // is computed and reported, with the flag passed on to FileMoveMetadata.
                if (operation.isNoRename()) {
                    fileToProcess = toStagedFile(fileToProcess);
                } else {
                    // Otherwise the file is actually renamed, so later scans skip it as staged.
                    fileToProcess = renameFileForProcessing(fileToProcess);
                }
            } else {
                // For an already staged file, no original location is reported.
                originalPath = null;
            }

            return new FileMoveMetadata(basePath, fileToProcess, originalPath, operation.isNoRename());
        } catch (IOException e) {
            throw new FilesystemException(e);
        }
    }

    /**
     * Picks the CSV file to work on, stages it on its first pass, parses one chunk from
     * validOffset to count records, and returns a FilePosition saying where to resume and which
     * file comes next.
     */
    public FilePosition batchScanCsvFiles(BatchScanOperation operation) {
        LOG.debug("Doing CSV scan: {}", operation);
        Path scanFolder = pathFor(operation.getPath(), true);
        // A file named in the operation is continued instead of searching the folder.
        Path currentFile = operation.hasFile() ? pathFor(operation.getFile(), true) : null;

        if ((currentFile != null) && (!Files.isRegularFile(currentFile))) {
            throw new IllegalArgumentException("Not a regular file: " + operation.getFile());
        }

        // Without a pattern only names ending in .csv, in any case, qualify; with a pattern the
        // pattern alone decides.
        PathMatcher csvSuffixMatcher = operation.getPattern() == null ?
                path -> path.getFileName().toString().toLowerCase().endsWith(".csv") : null;
        try {
            Optional<Path> first = currentFile == null ?
                    findMatchingFile(scanFolder, operation.getPattern(), csvSuffixMatcher, operation.isRecurse()) :
                    Optional.of(currentFile);
            if (first.isPresent()) {
                Path fileToProcess = first.get();
                LOG.debug("Found file: {}", fileToProcess);

                Path originalPath = fileToProcess;
                Path fileToScan = fileToProcess;

                Assert.notNull(fileToProcess, "File must exist here");

                MutableInt recordCount = new MutableInt(0);
                // Staging happens only at offset 0, the first pass over a file; passes with a
                // non-zero offset, and files already staged, keep their current name and report no
                // original path.
                if ((operation.getValidOffset() == 0) && (!isStagedFile(fileToProcess))) {
                    if (operation.isNoRename()) {
                        // No-rename mode scans the original file but reports the staged name it
                        // would carry.
                        fileToScan = originalPath;
                        fileToProcess = toStagedFile(originalPath);
                    } else {
                        fileToProcess = renameFileForProcessing(fileToProcess);
                        fileToScan = fileToProcess;
                    }
                } else {
                    originalPath = null;
                }

                // A null collector means records are only counted here, not kept.
                long position = csvReadLinesFromPosition(fileToScan, operation, null, recordCount);
                LOG.debug("The new position in {} is {}", fileToScan, position);

                // No progress or no records: the result carries position 0, zero records and the
                // next matching file, if any.
                if (position == operation.getValidOffset() || recordCount.getValue() == 0) {
                    LOG.debug("No records parsed. Seek to next file.");
                    Optional<Path> next = findMatchingFile(scanFolder, operation.getPattern(), csvSuffixMatcher,
                            operation.isRecurse());
                    return new FilePosition(basePath, fileToProcess, 0L, 0, next.orElse(null), originalPath);
                } else if (position == Files.size(fileToScan)) {
                    // The file processing is here finished
                    LOG.debug("{} records parsed. End of file detected.", recordCount.getValue());
                    // Reaching the file size means this file is finished, so the position resets
                    // to 0 and the next matching file is looked up.
                    Optional<Path> next = findMatchingFile(scanFolder, operation.getPattern(), csvSuffixMatcher,
                            operation.isRecurse());
                    return new FilePosition(basePath, fileToProcess, 0L, recordCount.getValue(), next.orElse(null),
                            originalPath, operation.isNoRename());
                }

                LOG.debug("{} records parsed. Continue to parse {}", recordCount.getValue(), fileToProcess);
                // Otherwise the same file comes back as next with the reached position: offset 0
                // with a parse stopping at byte 4096 of 10000 after 50 records gives position 4096
                // and count 50, and the next call resumes there without restaging.
                return new FilePosition(basePath, fileToProcess, position, recordCount.getValue(), fileToProcess,
                        originalPath, operation.isNoRename());
            } else {
                return FilePosition.NONE;
            }
        } catch (IOException e) {
            throw new FilesystemException(e);
        }
    }

    public CsvBatchResult batchReadCsvFile(BatchScanOperation operation) {
        // The file must be named; unlike batchScanCsvFiles, no folder search or staging happens
        // here.
        Assert.hasLength(operation.getFile(), "File to parse is not provided");
        LOG.debug("Doing CSV parse: {}", operation);

        List<List<String>> records = new ArrayList<>();
        Path fileToParse = pathFor(operation.getFile(), true);
        try {
            MutableInt recordCount = new MutableInt(0);
            // Records are collected into the list; the count is tracked but not returned.
            long position = csvReadLinesFromPosition(fileToParse, operation, records::add, recordCount);
            return new CsvBatchResult(basePath, fileToParse, position, records, null);
        } catch (IOException e) {
            throw new FilesystemException(e);
        }
    }

    /**
     * Reads lines from a shared CSV file.
     *
     * @param target CSV file to read
     */
    public Map<String, Object> csvReadLines(String target, String separator, String quoteChar, int startLine, Integer numLines, long ifModifiedSince, String encoding) {
        Path path = pathFor(target);
        if (separator.length() != 1) {
            throw new IllegalArgumentException("CSV separator must be exactly one character.");
        }
        if (!Files.exists(path) || !Files.isRegularFile(path)) {
            throw new FilesystemException(target, "CSV file not found or invalid");
        }

        // File info is copied so the paging keys can be added; modified is in seconds.
        Map<String, Object> info = new LinkedHashMap<>(fileInfo(path));

        Long modified = (Long) info.get("modified");
        if (modified == null) {
            throw new FilesystemException(target, "unable to retrieve last modified time");
        }

        // Equal times count as not modified: modified 500 with ifModifiedSince 500 returns only
        // the file info plus not_modified=true, without parsing.
        if (modified <= ifModifiedSince) {
            info.put("not_modified", true);
            return info;
        }

        char modifiedQuoteChar = 0;
        if (quoteChar != null && quoteChar.length() > 0) {
            modifiedQuoteChar = quoteChar.charAt(0);
        }

        Charset detectedCharset = FileCharsetDetector.fromClientConfiguration(encoding).getCharset(path);
        LOG.debug("For target {} charset {} was detected from {} specification", target, detectedCharset.name(), encoding);
        CSVFormat format = CSVFormat.DEFAULT.withFirstRecordAsHeader()
                .withDelimiter(separator.charAt(0))
                .withQuote(modifiedQuoteChar)
                .withEncoding(detectedCharset)
                .withIgnoreEmptyLines();
        List<List<String>> lines = new ArrayList<>();
        List<String> headers = new ArrayList<>();

        int totalLines = 0;
        try (InputStream in = new FileInputStream(path.toFile());
             CSVParser csv = new CSVParser(in, format)) {
            // Header names in column order, taken from the first record.
            headers.addAll(csv.getHeaderMap().keySet());

            for (CSVRecord record : csv) {
                // Zero-based data row index: the parser's record number minus one.
                long idx = csv.getRecordNumber() - 1;
                // Pages by data row: startLine 10 with numLines 5 keeps rows 10 to 14, and a null
                // numLines keeps everything from startLine on. The whole file is still read, so
                // totalLines counts every record.
                if (idx >= startLine && (numLines == null || lines.size() < numLines)) {
                    // Each kept row becomes an immutable list of its values.
                    lines.add(ImmutableList.copyOf(record.iterator()));
                }
                totalLines++;
            }
        } catch (IOException e) {
            throw new FilesystemException("Error parsing CSV file at " + target, e);
        }

        info.put("start_line", startLine);
        info.put("num_lines", numLines);
        info.put("total_lines", totalLines);
        info.put("lines", lines);
        info.put("headers", headers);
        info.put("not_modified", false);

        return info;
    }

    /**
     * Return the size of a file on disk in bytes.
     */
    public long fileSize(String path) {
        try {
            // The target must exist and be a regular file.
            Path target = pathFor(path, true);
            if (!Files.isRegularFile(target)) {
                throw new FilesystemException(path, "Not a regular file");
            }
            return Files.size(pathFor(path, true));
        } catch (IOException e) {
            throw new FilesystemException(path, e);
        }
    }

    public long downloadBinaryFile(String path, ByteRange range, OutputStream output) {
        Assert.notNull(range, "ByteRange not provided");
        try {
            Path target = pathFor(path, true);
            if (!Files.isRegularFile(target)) {
                throw new FilesystemException(path, "Not a regular file");
            }

            try (FileChannel ch = FileChannel.open(target, StandardOpenOption.READ)) {
                // The ByteRange decides which channel to read from and how many bytes copy moves;
                // the returned count is whatever copy reports.
                FileChannel sourceChannel = range.channel(ch);
                // Closing this stream closes sourceChannel, and the outer try closes the file
                // channel; the output stream is not closed here and stays with the caller.
                try (InputStream input = Channels.newInputStream(sourceChannel)) {
                    return range.copy(input, output);
                }
            }
        } catch (IOException e) {
            throw new FilesystemException(path, e);
        }
    }

    /**
     * Lines read from one CSV file during a batch, with the line the batch started at; as an inner
     * class it makes paths relative to the enclosing profile's base.
     */
    public class CsvFileResult {
        private final List<List<String>> lines = new ArrayList<>();
        private final int startLine;
        private final Path file;

        public CsvFileResult(Path file, int startLine) {
            Assert.notNull(file, "Missing file");
            this.file = file;
            this.startLine = startLine;
        }

        /**
         * Relative to the base with forward slashes and a leading slash: base /data and file
         * /data/in/a.csv give /in/a.csv on any platform.
         */
        public String getPath() {
            return file == null ? null :
                "/" + StringUtils.replace(
                    basePath.relativize(file).toString(),
                    File.separator,
                    "/");
        }

        public void addLine(CSVRecord record) {
            // Stores an immutable copy of the record's values.
            lines.add(ImmutableList.copyOf(record.iterator()));
        }

        public int getStartLine() {
            return startLine;
        }

        public int getEndLine() {
            // Inclusive last line: start 10 with 3 lines gives 12, and with no lines the result is
            // startLine - 1.
            return startLine + lines.size() - 1;
        }

        public long getLastModified() {
            try {
                // Milliseconds; 0 signals that the time could not be read.
                return Files.getLastModifiedTime(file).toMillis();
            } catch (IOException e) {
                LOG.error("Cannot retrieve last modified for " + file, e);
                return 0;
            }
        }

        public long getCreated() {
            try {
                // Per BasicFileAttributes, where creation time isn't supported an
                // implementation-specific value such as the last-modified time comes back.
                return Files.getFileAttributeView(file, BasicFileAttributeView.class)
                    .readAttributes()
                    .creationTime()
                    .toMillis();
            } catch (IOException e) {
                LOG.error("Cannot retrieve date created for " + file, e);
                return 0;
            }
        }

        public List<List<String>> getLines() {
            // Returns the live list, not a copy.
            return lines;
        }
    }

    /**
     * Accumulates CSV lines for one batch across one or more files, up to batchSize lines in
     * total, and tracks the current file, its start line and a timestamp for the caller's next
     * position.
     */
    public class CsvParseResult {
        private final List<CsvFileResult> files = new ArrayList<>();
        private int startLine;
        private final int batchSize;
        private int linesTotal = 0;
        private int linesInCurrentFile = 0;
        private long timestamp;
        private Path file;

        /**
         * With a null file no entry is created, so newFile must be called before addLine, which
         * writes to the last entry.
         */
        public CsvParseResult(Path file, int startLine, int batchSize, long timestamp) {
            this.file = file;
            this.startLine = startLine;
            this.batchSize = batchSize;
            this.timestamp = timestamp;
            if (file != null) {
                files.add(new CsvFileResult(file, startLine));
            }
        }

        public void newFile(Path file) throws IOException {
            this.startLine = 0;
            this.linesInCurrentFile = 0;
            this.file = file;
            timestamp = getBestEffortFileTimestamp(file).toMillis();
            compress();
            files.add(new CsvFileResult(file, 0));
        }

        private void compress() {
            files.removeIf(result -> result.lines.isEmpty());
        }

        /**
         * Marks the batch as past its last file; adding 1 ms puts the timestamp just after that
         * file's time.
         */
        public void end() {
            this.file = null;
            this.startLine = 0;
            this.linesInCurrentFile = 0;
            timestamp = timestamp + 1;
        }

        public boolean addLine(CSVRecord record) {
            if (isFull()) {
                return false;
            }

            // Lines always go to the last entry, the file most recently added.
            files.get(files.size() - 1).addLine(record);
            linesInCurrentFile++;
            linesTotal++;
            // Reports whether there is room for more: with batchSize 3 the third call stores its
            // line and returns false, and any later call returns false without storing.
            return !isFull();
        }

        public boolean isFull() {
            return linesTotal >= batchSize;
        }

        public int getStartLine() {
            return startLine;
        }

        public int getLinesInCurrentFile() {
            return linesInCurrentFile;
        }

        /**
         * Same relative form as CsvFileResult.getPath; null after end().
         */
        public String getFile() {
            return file == null ? null :
                "/" + StringUtils.replace(
                    basePath.relativize(file).toString(),
                    File.separator,
                    "/");
        }

        public long getTimestamp() {
            return timestamp;
        }

        public List<CsvFileResult> getFiles() {
            return files;
        }
    }

    private static Object getFieldValue(Object obj, String fieldName) {
        try {
            Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(obj);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
