/*
 * Runs SFTP operations against one configured server through JSch, opening a fresh session and
 * sftp channel for every public call and closing both when that call ends. The constructor reads
 * connection settings from a Configuration, and withOpenChannel turns them into an authenticated
 * session before handing the channel to each operation's body. Listing calls turn JSch LsEntry
 * objects into SftpFileMetadata records through toMetadata, and upload and download work on byte
 * ranges of a file. No connection state is kept between calls, so calls can come in any order.
 * Every checked failure reaches callers as a RuntimeException.
 */
package com.zenrelor.agent.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.ChannelSftp.LsEntrySelector;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.zenrelor.agent.config.Configuration;
import com.zenrelor.agent.config.ServiceProfile;
import com.zenrelor.agent.pki.PKI;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.function.ThrowingConsumer;
import org.springframework.util.function.ThrowingFunction;

public class SftpProfile extends ServiceProfile {
    private static final Logger LOG = LoggerFactory.getLogger(SftpProfile.class);

    private static final int DEFAULT_PORT = 22;

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final String privateKey;
    private final String privateKeyPassphrase;
    /**
     * Base64 public key blob of the server; when null, host key checking is switched off in
     * withOpenChannel.
     */
    private final String hostKey;
    /**
     * Any settings the configuration does not name above; each is passed to the JSch session as a
     * config option, by its string value.
     */
    private final Map<String, Object> customProperties;

    /**
     * Host is required and may be given as either "host" or "hostname"; the port falls back to 22.
     */
    public SftpProfile(String name, Configuration config) {
        super(name, config);
        this.host = config.getStringRequired(Configuration.Keys.oneOf("host", "hostname"));
        this.port = config.getIntegerOrDefault("port", DEFAULT_PORT);
        this.username = config.getString("user", "username");
        this.password = config.getStringOrDefault("password", null);
        this.privateKey = config.getStringOrDefault("private_key", null);
        this.privateKeyPassphrase = config.getString("passphrase");
        this.hostKey = config.getStringOrDefault("host_key", null);
        this.customProperties = config.getUnknownProperties();
    }

    /**
     * Opens and closes a session with an empty body, so it only checks that connecting and
     * authenticating succeed; any failure comes back as a RuntimeException.
     */
    public void connect() {
        LOG.debug("Connect SFTP profile");
        withOpenChannel(channel -> {
        });
    }

    /**
     * For a file, ls returns the single entry named after the file; for a folder it lists the
     * contents, and the "." entry stands for the folder itself.
     */
    public SftpFileMetadata getFileMetadata(String path) {
        LOG.debug("Get file metadata: {}", path);
        return withOpenChannel(channel -> {
            LsEntry[] result = {null};
            // The trailing slash is dropped before taking the last segment, so "/a/b/" gives end
            // 4, lastSlash 2 and name "b", the same as "/a/b".
            int end = path.endsWith("/") ? path.length() - 1 : path.length();
            int lastSlash = path.lastIndexOf('/', end - 1);
            String name = path.substring(lastSlash + 1, end);
            channel.ls(path, entry -> {
                // The first entry matching the name or "." wins and BREAK stops JSch from reading
                // further entries.
                if (entry.getFilename().equals(name) || entry.getFilename().equals(".")) {
                    result[0] = entry;
                    return LsEntrySelector.BREAK;
                }
                return LsEntrySelector.CONTINUE;
            });
            // Thrown inside the body, so callers see it wrapped a second time by withOpenChannel.
            if (result[0] == null) {
                throw new RuntimeException("LS Entry not found");
            }
            // The returned path is the path as passed in, trailing slash included.
            return toMetadata(result[0], name, path);
        });
    }

    /**
     * Entries come back in the order ls gives them, including any "." and ".." entries, each with
     * its path built from the folder path and its own name.
     */
    public List<SftpFileMetadata> listFolder(String path) {
        LOG.debug("List folder: {}", path);
        return withOpenChannel(channel -> {
            return channel.ls(path).stream().map(entry -> toMetadata(path, entry)).toList();
        });
    }

    /**
     * Walks the whole tree over one channel, so the entire walk shares a single session.
     */
    public List<SftpFileMetadata> listFolderRecursively(String path) {
        LOG.debug("Recursively list folder: {}", path);
        return withOpenChannel(channel -> {
            ArrayList<SftpFileMetadata> result = new ArrayList<>();
            listFolderRecursively(channel, path, result);
            return result;
        });
    }

    /**
     * Depth-first: each entry is added before the contents of that directory. "." and ".." are
     * skipped because descending into them would list the same folders again without end.
     */
    private void listFolderRecursively(ChannelSftp channel, String path, List<SftpFileMetadata> result) throws SftpException {
        for (LsEntry lsEntry : channel.ls(path)) {
            if (".".equals(lsEntry.getFilename()) || "..".equals(lsEntry.getFilename())) {
                continue;
            }
            SftpFileMetadata entry = toMetadata(path, lsEntry);
            result.add(entry);
            if (entry.directory()) {
                listFolderRecursively(channel, entry.path(), result);
            }
        }
    }

    /**
     * Joins without doubling slashes: "/data" or "/data/" with "x" both give "/data/x", and an
     * empty parent gives just "x".
     */
    private static String makeSftpPath(String parent, String name) {
        return parent.endsWith("/") || parent.isEmpty() ? parent + name : parent + "/" + name;
    }

    // Matches an "ls -l" style long name: permissions, link count, owner, group, size, rest
    private static final Pattern longnamePattern = Pattern.compile("\\S{10}\\s+\\d+\\s+(\\S+)\\s+(\\S+)\\s+(\\d+)\\s+.*");

    /**
     * Owner and group start as the numeric uid and gid in decimal text, for example "1000", and
     * are replaced by names only when the long name parses.
     */
    private static SftpFileMetadata toMetadata(LsEntry entry, String fileName, String filePath) {
        SftpATTRS attrs = entry.getAttrs();
        String owner = "" + attrs.getUId();
        String group = "" + attrs.getGId();

        // Prefer owner/group names from the long name when its size agrees with the attributes
        Matcher matcher = longnamePattern.matcher(entry.getLongname());
        if (matcher.matches()) {
            long size = Long.parseLong(matcher.group(3));
            // The size column must equal the attribute size, so a long name whose columns are laid
            // out differently cannot put the wrong text into owner or group.
            if (size == attrs.getSize()) {
                owner = matcher.group(1);
                group = matcher.group(2);
            }
        }

        return new SftpFileMetadata(
                fileName,
                filePath,
                attrs.getSize(),
                owner,
                group,
                attrs.getPermissions(),
                attrs.getATime(),
                attrs.getMTime(),
                attrs.isReg(),
                attrs.isDir(),
                attrs.isLink()
        );
    }

    /**
     * Used for listing results, where the entry's own filename is the name and the path is built
     * under the listed folder.
     */
    private static SftpFileMetadata toMetadata(String parentPath, LsEntry entry) {
        return toMetadata(entry, entry.getFilename(), makeSftpPath(parentPath, entry.getFilename()));
    }

    public void createFolder(String path) {
        LOG.debug("Create folder: {}", path);
        withOpenChannel(channel -> {
            channel.mkdir(path);
        });
    }

    public void moveFile(String from, String to) {
        LOG.debug("Move file from {} to {}", from, to);
        withOpenChannel(channel -> {
            channel.rename(from, to);
        });
    }

    public void deleteFile(String path) {
        LOG.debug("Delete file: {}", path);
        withOpenChannel(channel -> {
            channel.rm(path);
        });
    }

    public void deleteFolder(String path) {
        LOG.debug("Delete folder: {}", path);
        withOpenChannel(channel -> {
            channel.rmdir(path);
        });
    }

    /**
     * Reading starts at offset inside the remote file, and copyLarge stops after length bytes or
     * at end of file, whichever comes first.
     */
    public void downloadPart(String path, long offset, long length, OutputStream output) {
        LOG.debug("Download file part path={}, offset={}, length={}", path, offset, length);
        withOpenChannel(channel -> {
            // The stream is closed by try-with-resources before the channel disconnects in
            // withOpenChannel.
            try (InputStream input = channel.get(path, null, offset)) {
                IOUtils.copyLarge(input, output, 0, length);
            }
        });
    }

    /**
     * Writes one part: offset 0 overwrites the file, any other offset appends to its current end.
     * A size of -1 skips the byte-count check.
     */
    public void uploadPart(String path, long offset, InputStream input, int size) {
        LOG.debug("Upload file part path={}, offset={}, size={}", path, offset, size);
        TotalCountMonitor monitor = new TotalCountMonitor();
        withOpenChannel(channel -> {
            try {
                // The remote size is checked only so a mismatch with offset can be logged; the
                // upload goes ahead either way.
                SftpATTRS attrs = channel.stat(path);
                if (attrs.getSize() != offset) {
                    if (offset == 0) {
                        LOG.info("Overwriting file {}, current size is {} bytes", path, attrs.getSize());
                    } else {
                        LOG.warn("The size of file {} is expected to be {} bytes, but the actual size is {} bytes", path, offset, attrs.getSize());
                    }
                }
            } catch (SftpException e) {
                // A missing file is expected for the first part, so it stays silent only when
                // offset is 0; any other stat failure is logged and ignored.
                if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE || offset != 0) {
                    LOG.warn("Error getting file size of {}: {}", path, e.toString());
                }
            }
            // With APPEND the data lands at the remote file's end, not at offset, which is why a
            // size differing from offset gets the warning above.
            channel.put(input, path, monitor, offset != 0 ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE);
        });
        // Checked after the channel is closed, using what the monitor counted; for example size
        // 1024 with 1000 bytes sent throws.
        if (size != -1 && monitor.totalCount != size) {
            throw new RuntimeException("Uploaded size " + monitor.totalCount + " is not equal to the actual part size " + size);
        }
    }

    /**
     * Counts the bytes JSch reports as sent during one put.
     */
    private static class TotalCountMonitor implements SftpProgressMonitor {
        long totalCount = 0;

        @Override
        public void init(int op, String src, String dest, long max) {
        }

        @Override
        public boolean count(long count) {
            totalCount += count;
            // Returning true tells JSch to keep transferring.
            return true;
        }

        @Override
        public void end() {
        }
    }

    /**
     * Every call builds its own JSch instance and session, so nothing is reused between
     * operations. Identities and the known host key must be in place before session.connect(), and
     * the body runs only between channel.connect() and the disconnects.
     */
    private <T> T withOpenChannel(ThrowingFunction<ChannelSftp, T> body) {
        try {
            JSch jsch = new JSch();
            jsch.setInstanceLogger(new JschLogger());

            Session session = jsch.getSession(username, host, port);
            session.setPassword(password);

            if (this.hostKey != null) {
                // Known-hosts entries for non-default ports use the "[host]:port" form
                String hostAlias = port == DEFAULT_PORT ? host : "[" + host + "]:" + port;
                // For example host "files" on port 2222 becomes "[files]:2222"; JSch reads the key
                // type from the decoded blob.
                HostKey hostKey = new HostKey(hostAlias, Base64.getDecoder().decode(this.hostKey.getBytes(StandardCharsets.UTF_8)));
                jsch.getHostKeyRepository().add(hostKey, null);
            }

            if (privateKey != null) {
                // PEM text is passed as the key bytes themselves; any other value is given to JSch
                // as a key file path.
                if (PKI.isPemEncoded(privateKey)) {
                    jsch.addIdentity(
                            "private_key",
                            privateKey.getBytes(StandardCharsets.UTF_8),
                            null,
                            privateKeyPassphrase != null ? privateKeyPassphrase.getBytes(StandardCharsets.UTF_8) : null
                    );
                } else {
                    jsch.addIdentity(privateKey, privateKeyPassphrase);
                }
            }
            // Set before the custom properties, so a configured StrictHostKeyChecking value
            // replaces this one.
            if (this.hostKey == null) {
                session.setConfig("StrictHostKeyChecking", "no");
            }

            customProperties.forEach((key, value) -> session.setConfig(key, value.toString()));
            session.connect();
            // Nested finally blocks close the channel first and then the session, even when the
            // body or channel opening throws.
            try {
                ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
                channel.connect();
                try {
                    LOG.debug("Connected to SFTP server (protocol version=" + channel.getServerVersion() + ")");
                    return body.applyWithException(channel);
                } finally {
                    LOG.trace("Closing SFTP connection");
                    channel.disconnect();
                }
            } finally {
                session.disconnect();
            }
        } catch (Exception e) {
            // Checked exceptions from JSch and from the body, such as SftpException or
            // IOException, are all wrapped here.
            throw new RuntimeException(e);
        }
    }

    /**
     * Lets bodies that return nothing reuse the same connection handling, returning null as the
     * ignored result.
     */
    private void withOpenChannel(ThrowingConsumer<ChannelSftp> body) {
        withOpenChannel(channel -> {
            body.accept(channel);
            return null;
        });
    }

    /**
     * Sends JSch's own log messages to SLF4J under the JSch class name.
     */
    private static class JschLogger implements com.jcraft.jsch.Logger {
        private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(JSch.class);

        /**
         * Each JSch level maps one step quieter, so DEBUG goes to TRACE and INFO to DEBUG; a level
         * not in the map is treated as ERROR.
         */
        private static final Map<Integer, org.slf4j.event.Level> logLevelMap = new HashMap<>();

        static {
            logLevelMap.put(com.jcraft.jsch.Logger.DEBUG, org.slf4j.event.Level.TRACE);
            logLevelMap.put(com.jcraft.jsch.Logger.INFO, org.slf4j.event.Level.DEBUG);
            logLevelMap.put(com.jcraft.jsch.Logger.WARN, org.slf4j.event.Level.WARN);
            logLevelMap.put(com.jcraft.jsch.Logger.ERROR, org.slf4j.event.Level.ERROR);
            logLevelMap.put(com.jcraft.jsch.Logger.FATAL, org.slf4j.event.Level.ERROR);
        }

        @Override
        public boolean isEnabled(int jschLevel) {
            return LOG.isEnabledForLevel(logLevelMap.getOrDefault(jschLevel, org.slf4j.event.Level.ERROR));
        }

        @Override
        public void log(int jschLevel, String message) {
            org.slf4j.event.Level level = logLevelMap.getOrDefault(jschLevel, org.slf4j.event.Level.ERROR);
            LOG.atLevel(level).log(message);
        }

        @Override
        public void log(int jschLevel, String message, Throwable cause) {
            org.slf4j.event.Level level = logLevelMap.getOrDefault(jschLevel, org.slf4j.event.Level.ERROR);
            LOG.atLevel(level).log(message, cause);
        }
    }
}
