/*
 * Recursively adds each file found under rootDir/sourceDir to a ZipOutputStream the caller owns.
 * Entry names start at sourceDir. The stream is neither finished nor closed here, so the caller
 * can add more entries and must close it. Directories get no entries of their own, so empty ones
 * are lost.
 */
package com.zenrelor.agent.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public final class ZipUtils {

    private ZipUtils() {
    }

    public static void compressDirectoryToZipFile(
        final String rootDir,
        final String sourceDir,
        final ZipOutputStream out
    ) throws IOException {
        // If a file cannot be visited, the visitor's default rethrows the IOException, which
        // aborts the walk.
        Files.walkFileTree(Paths.get(rootDir, sourceDir), new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // With rootDir "/tmp", sourceDir "logs" and file /tmp/logs/a/b.txt, fileName is
                // "a/b.txt", and the entry becomes "logs/a/b.txt" (platform separator).
                String fileName = Paths.get(rootDir, sourceDir).relativize(file).toString();

                // The entry name is sourceDir plus the file's path within it, so archive paths start at
                // sourceDir, not rootDir.
                ZipEntry zipEntry = new ZipEntry(Paths.get(sourceDir, fileName).toString());
                // putNextEntry closes any previous entry first, so closeEntry is never called.
                out.putNextEntry(zipEntry);

                // Only the input file is closed; out stays open for the next entry.
                try (FileInputStream in = new FileInputStream(Paths.get(rootDir, sourceDir, fileName).toString())) {
                    IOUtils.copy(in, out);
                }

                return FileVisitResult.CONTINUE;
            }

        });
    }

}
