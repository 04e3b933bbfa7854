/*
 * Runs file operations against an FTP or FTPS server described by a configuration section, opening
 * a fresh connection for every public call. Each operation passes a lambda to withConnection,
 * which creates the client, logs in, turns on data channel protection for FTPS, enters passive
 * mode, runs the lambda, and then logs out and disconnects. Server refusals become FtpError
 * carrying the server reply, with a quiet flag set for missing files, and I/O failures are wrapped
 * in FtpError as well. No connection state is kept between calls, so downloadPart and uploadPart
 * resume transfers only through the offset they are given.
 */
package com.zenrelor.agent.ftp;

import com.zenrelor.agent.config.Configuration;
import com.zenrelor.agent.config.ServiceProfile;
import com.zenrelor.agent.pki.ZenrelorSSLContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.function.ThrowingConsumer;
import org.springframework.util.function.ThrowingFunction;

public class FtpProfile extends ServiceProfile {

    private static final Logger LOG = LoggerFactory.getLogger(FtpProfile.class);
    private static final int DEFAULT_PORT = 21;

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final ZenrelorSSLContext sslContext;
    private final boolean isImplicitFtps;

    public FtpProfile(String name, Configuration config) {
        super(name, config);
        // Host is required and may be given under either key; port falls back to 21 and a missing
        // password stays null.
        this.host = config.getStringRequired(Configuration.Keys.oneOf("host", "hostname"));
        this.port = config.getIntegerOrDefault("port", DEFAULT_PORT);
        this.username = config.getString("user", "username");
        this.password = config.getStringOrDefault("password", null);

        // A non-empty ssl section switches to FTPS; implicit defaults to false, which means TLS is
        // negotiated after the plain connect.
        Configuration ssl = config.getSection("ssl");
        if (!ssl.isEmpty()) {
            this.sslContext = ZenrelorSSLContext.fromConfiguration(ssl);
            this.isImplicitFtps = ssl.getBooleanOrDefault("implicit", false);
        } else  {
            this.sslContext = null;
            this.isImplicitFtps = false;
        }
    }

    /**
     * Opens, authenticates and closes a connection with no other command, so it checks that the
     * profile's settings work; failures surface as the same exceptions withConnection throws.
     */
    public void connect() {
        LOG.debug("Connect FTP profile");
        withConnection(ftp -> {
            // Do nothing
        });
    }

    public FtpFileMetadata getFileMetadata(String path) {
        LOG.debug("Get file metadata: {}", path);
        return withConnection(ftp -> {
            // MLST yields null when the server refuses. A 550 reply means the file is missing and
            // yields a quiet error whose log message is the path plus the trimmed reply; any other
            // refusal yields a normal error.
            FTPFile file = ftp.mlistFile(path);
            if (file == null) {
                if (ftp.getReplyCode() == FTPReply.FILE_UNAVAILABLE) {
                    throw new FtpError(
                        path + ": " + ftp.getReplyString().stripTrailing(),
                        ftp.getReplyString(),
                        true
                    );
                } else {
                    throw new FtpError(
                        "Error getting file metadata for " + path,
                        ftp.getReplyString()
                    );
                }
            }
            // The single MLST entry supplies both the listing fields and the timestamp.
            return toMetadata(file, file);
        });
    }

    public long getFileSize(String path) {
        LOG.debug("Get file size: {}", path);
        return withConnection(ftp -> {
            // SIZE is sent, and a null result is classified as in getFileMetadata, with 550
            // treated as a quiet missing file.
            String sizeString = ftp.getSize(path);
            if (sizeString == null) {
                if (ftp.getReplyCode() == FTPReply.FILE_UNAVAILABLE) {
                    throw new FtpError(
                        path + ": " + ftp.getReplyString().stripTrailing(),
                        ftp.getReplyString(),
                        true
                    );
                } else {
                    throw new FtpError(
                        "Error getting file size for " + path,
                        ftp.getReplyString()
                    );
                }
            }
            try {
                // A reply body that is not a number is reported with the raw text in both
                // messages.
                return Long.parseLong(sizeString);
            } catch (NumberFormatException e) {
                throw new FtpError(
                    "FTP server returned wrong file size for " + path + ": " + sizeString,
                    "FTP server returned wrong file size: " + sizeString
                );
            }
        });
    }

    public List<FtpFileMetadata> listFolder(String path) {
        LOG.debug("List folder: {}", path);
        return withConnection(ftp -> {
            // Two listings are fetched. MLSD entries, keyed by name, provide timestamps, while
            // LIST entries drive the result and supply size, owner, group and permissions. An
            // entry absent from MLSD falls back to its own LIST timestamp. Duplicate names in the
            // MLSD reply make toMap throw IllegalStateException, which reaches the caller
            // unchanged.
            Map<String, FTPFile> mlistEntries = Arrays.stream(ftp.mlistDir(path))
                .collect(Collectors.toMap(FTPFile::getName, Function.identity()));
            return Arrays.stream(ftp.listFiles(path))
                .map(file -> {
                    FTPFile mlistEntry = mlistEntries.get(file.getName());
                    return toMetadata(file, mlistEntry != null ? mlistEntry : file);
                })
                .toList();
        });
    }

    private static FtpFileMetadata toMetadata(FTPFile file, FTPFile mlistEntry) {
        // Keeps only the text after the last slash: "pub/data/a.csv" gives index 8 and the name
        // "a.csv", while a name without a slash gives index -1 and stays whole.
        int i = file.getName().lastIndexOf('/');
        String name = file.getName().substring(i + 1);
        Instant timestamp = mlistEntry.getTimestampInstant();
        // Permissions are the first ten characters of the formatted unix-style line, such as
        // "-rw-r--r--", and are filled in only for entries the parser marked valid; mtime is null
        // when no timestamp was parsed.
        return new FtpFileMetadata(
            name,
            file.getSize(),
            file.getUser(),
            file.getGroup(),
            file.isValid() ? file.toFormattedString().substring(0, 10) : null,
            timestamp != null ? timestamp.getEpochSecond() : null,
            file.isDirectory()
        );
    }

    public void deleteFile(String path) {
        LOG.debug("Delete file: {}", path);
        withConnection(ftp -> {
            // A false result means the server refused DELE, and its last reply becomes the error
            // message.
            boolean result = ftp.deleteFile(path);
            if (!result) {
                throw new FtpError(
                    "Error deleting file " + path,
                    ftp.getReplyString()
                );
            }
        });
    }

    public void moveFile(String from, String to) {
        LOG.debug("Move file from {} to {}", from, to);
        withConnection(ftp -> {
            // Rename sends RNFR then RNTO; a refusal at either step returns false and is reported
            // with the last reply.
            boolean result = ftp.rename(from, to);
            if (!result) {
                throw new FtpError(
                    "Error renaming file " + from,
                    ftp.getReplyString()
                );
            }
        });
    }

    public void downloadPart(
        String path,
        long offset,
        long length,
        OutputStream output
    ) {
        LOG.debug("Download file part path={}, offset={}, length={}", path, offset, length);
        withConnection(ftp -> {
            // Binary mode keeps byte offsets exact, and the restart offset makes the server begin
            // the RETR stream at offset.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.setRestartOffset(offset);
            try (InputStream input = ftp.retrieveFileStream(path)) {
                if (input == null) {
                    throw new FtpError(
                        "Error downloading file " + path,
                        ftp.getReplyString()
                    );
                }
                // Copies at most length bytes from the start of the stream, fewer if the file ends
                // first; the stream is closed before the transfer reply is read.
                IOUtils.copyLarge(input, output, 0, length);
            }

            // completePendingCommand reads the server's final reply for RETR and must follow
            // closing the stream; false means the server reported the transfer as failed.
            if (!ftp.completePendingCommand()) {
                throw new FtpError(
                    "Error completing file download: " + path,
                    ftp.getReplyString()
                );
            }
        });
    }

    public void uploadPart(
        String path,
        long offset,
        InputStream input
    ) {
        LOG.debug("Upload file part path={}, offset={}", path, offset);
        withConnection(ftp -> {
            try {
                // The existing size is compared with offset only for logging, and no outcome stops
                // the upload. For a 1000-byte file, offset 1000 logs nothing, offset 0 logs an
                // overwrite at info, and offset 400 logs a mismatch warning. A 550 reply means the
                // file does not exist yet and is not logged.
                FTPFile attrs = ftp.mlistFile(path);
                if (attrs == null) {
                    if (ftp.getReplyCode() != FTPReply.FILE_UNAVAILABLE) {
                        LOG.warn(
                            "Error getting file size of {}, reply code={}",
                            path,
                            ftp.getReplyCode()
                        );
                    }
                } else {
                    if (attrs.getSize() != offset) {
                        if (offset == 0) {
                            LOG.info(
                                "Overwriting file {}, current size is {} bytes",
                                path,
                                attrs.getSize()
                            );
                        } else {
                            LOG.warn(
                                "The size of file {} is expected to be {} bytes, but the actual size is {} bytes",
                                path,
                                offset,
                                attrs.getSize()
                            );
                        }
                    }

                }
            } catch (IOException e) {
                // A failure to read the size is only logged, so the upload is still attempted.
                LOG.warn("Error getting file size of {}: {}", path, e.toString());
            }
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            // With a positive offset, REST precedes STOR so the server writes the input starting
            // at that byte; offset 0 sends no REST and stores from the start.
            ftp.setRestartOffset(offset);
            boolean result = ftp.storeFile(path, input);
            if (!result) {
                throw new FtpError(
                    "Error uploading file " + path,
                    ftp.getReplyString()
                );
            }
        });
    }

    /**
     * Protected so subclasses can supply another client. A configured SSL context yields an FTPS
     * client, implicit or explicit per the ssl section; otherwise a plain client is returned.
     */
    protected FTPClient createFtpClient() {
        if (sslContext != null) {
            return new FTPSClient(
                isImplicitFtps,
                sslContext.newSSLContext()
            );
        } else {
            return new FTPClient();
        }
    }

    /**
     * Applies only to FTPS clients and runs after login. PBSZ 0 must precede PROT, but a failure
     * there is only logged, while a failed PROT P aborts the operation with an FtpError.
     */
    private void enableSecureDataConnections(FTPClient ftpClient) {
        if (ftpClient instanceof FTPSClient ftpsClient) {
            try {
                ftpsClient.execPBSZ(0);
            } catch (SSLException e) {
                LOG.warn("Error setting protection buffer size (PBSZ 0): {}", e.getMessage());
            } catch (IOException e) {
                LOG.warn("Error setting protection buffer size (PBSZ 0)", e);
            }
            try {
                ftpsClient.execPROT("P");
            } catch (IOException e) {
                throw new FtpError("Error setting data channel protection level (PROT P)", e);
            }
        }
    }

    private <T> T withConnection(ThrowingFunction<FTPClient, T> body) {
        // Every call builds a new client, so nothing is reused across calls.
        FTPClient ftpClient = createFtpClient();
        FTPClientConfig conf = new FTPClientConfig();
        // Listing timestamps from the server are parsed as UTC.
        conf.setServerTimeZoneId("UTC");
        ftpClient.configure(conf);
        if (LOG.isTraceEnabled()) {
            ftpClient.addProtocolCommandListener(new FtpCommandLogger());
        }
        try {
            ftpClient.connect(host, port);
            boolean loggedIn = ftpClient.login(username, password);
            // A refused login throws before the inner try, so no logout is attempted; the outer
            // finally still disconnects.
            if (!loggedIn) {
                throw new FtpError(
                    "Failed to login to FTP server",
                    ftpClient.getReplyString()
                );
            }

            try {
                LOG.debug("Logged in to FTP server");
                // Protection and passive mode are set before the body runs, so all of its data
                // transfers use them.
                enableSecureDataConnections(ftpClient);
                ftpClient.enterLocalPassiveMode();
                return body.applyWithException(ftpClient);
            } finally {
                // Logout problems are only logged, so they never replace the body's result or
                // exception.
                try {
                    if (!ftpClient.logout()) {
                        LOG.error(
                            "Failed to logout from FTP server: {}",
                            ftpClient.getReplyString().stripTrailing()
                        );
                    }
                } catch (Exception e) {
                    LOG.error("Failed to logout from FTP server", e);
                }
            }
        } catch (IOException e) {
            // I/O errors become FtpError with the cause attached. Runtime exceptions, FtpError
            // included, are rethrown unchanged, and other checked exceptions from the body are
            // wrapped in RuntimeException.
            throw new FtpError(
                "Error processing FTP request",
                e
            );
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                // Disconnect runs on every path, including a failed connect or login, and its
                // errors are only logged.
                ftpClient.disconnect();
            } catch (IOException e) {
                LOG.warn("Error while disconnecting from FTP server", e);
            }
        }
    }

    /**
     * Adapts a body with no result to the function form by returning null.
     */
    private void withConnection(ThrowingConsumer<FTPClient> body) {
        withConnection(ftp -> {
            body.accept(ftp);
            return null;
        });
    }

    /**
     * Attached only when trace logging is on; it echoes commands and replies with credentials
     * masked.
     */
    private static class FtpCommandLogger implements ProtocolCommandListener {

        String getMessage(ProtocolCommandEvent event) {
            String cmd = event.getCommand();
            String IMAP_LOGIN = "LOGIN";
            // USER and PASS arguments are replaced, so "PASS secret" logs as "PASS ****".
            if ("PASS".equalsIgnoreCase(cmd) || "USER".equalsIgnoreCase(cmd)) {
                return cmd + " ****";
            } else if (IMAP_LOGIN.equalsIgnoreCase(cmd)) {
                String msg = event.getMessage();
                // For LOGIN the message is cut right after the first occurrence of LOGIN, which
                // drops its arguments.
                msg = msg.substring(0, msg.indexOf(IMAP_LOGIN) + IMAP_LOGIN.length());
                return msg + " ****";
            } else {
                String message = event.getMessage();
                // CRLF line ends become LF and one trailing LF is removed, so the reply "226
                // Done\r\n" logs as "226 Done".
                message = message.replace("\r\n", "\n");
                return StringUtils.removeEnd(message, "\n");
            }
        }

        @Override
        public void protocolCommandSent(ProtocolCommandEvent event) {
            LOG.trace(">> {}", getMessage(event));
        }

        @Override
        public void protocolReplyReceived(ProtocolCommandEvent event) {
            LOG.trace("<< {}", getMessage(event));
        }
    }
}
