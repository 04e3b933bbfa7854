/*
 * Unchecked exception for failed filesystem work, with constructors for plain messages, causes and
 * client paths.
 */
package com.zenrelor.agent.file;

/**
 * A failed filesystem operation. The path forms take the client's path and put it in front of the
 * message, e.g. "/in/a.csv: not a file".
 */
public class FilesystemException extends RuntimeException {

    public FilesystemException(String message) {
        super(message);
    }

    public FilesystemException(String message, Throwable cause) {
        super(message, cause);
    }

    public FilesystemException(Throwable cause) {
        super(cause);
    }

    /**
     * Two String arguments always select this path form, e.g. ("/in", "not found") gives "/in: not
     * found"; a lone string becomes the message as it is.
     */
    public FilesystemException(String path, String message) {
        super(path + ": " + message);
    }

    public FilesystemException(String path, String message, Throwable cause) {
        super(path + ": " + message, cause);
    }
}
