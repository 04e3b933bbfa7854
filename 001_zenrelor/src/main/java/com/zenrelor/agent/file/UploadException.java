/*
 * Gives upload failures their own type; only the plain message and message-with-cause forms exist,
 * so no path prefix is added.
 */
package com.zenrelor.agent.file;

/**
 * A multi-part upload that cannot be stored, verified or assembled.
 */
public class UploadException extends FilesystemException {

    public UploadException(String message) {
        super(message);
    }

    public UploadException(String message, Throwable cause) {
        super(message, cause);
    }
}
