/*
 * Filesystem error that carries the path text and the message "not found".
 */
package com.zenrelor.agent.file;

import java.nio.file.Path;

public class PathNotFoundException extends FilesystemException {

    public PathNotFoundException(Path path) {
        super(path.toString(), "not found");
    }

}
