/*
 * Runtime exception for FTP failures that keeps a separate log message and a quiet flag, while
 * getMessage carries the server reply or the cause's message.
 */
package com.zenrelor.agent.ftp;

public class FtpError extends RuntimeException {

    private final String logMessage;
    private final boolean quiet;

    public FtpError(String logMessage, String replyMessage, boolean quiet) {
        // Trailing whitespace is stripped, so a reply "550 Not found\r\n" becomes "550 Not found".
        super(replyMessage.stripTrailing());
        this.logMessage = logMessage;
        this.quiet = quiet;
    }

    public FtpError(String logMessage, String replyMessage) {
        this(logMessage, replyMessage, false);
    }

    public FtpError(String logMessage, Exception e) {
        super(e.getMessage(), e);
        this.logMessage = logMessage;
        this.quiet = false;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public boolean isQuiet() {
        return quiet;
    }
}
