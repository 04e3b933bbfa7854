/*
 * Unchecked exception that keeps its cause and uses the path's absolute form as its message.
 */
package com.zenrelor.agent.file;

import java.nio.file.Path;

public class FileAttributeReadException extends RuntimeException {
    public FileAttributeReadException(Path path, Throwable cause) {
        super(path.toAbsolutePath().toString(), cause);
    }
}
