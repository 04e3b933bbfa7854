/*
 * Decides which charset to read a file with: either a fixed one taken from client configuration,
 * or one the ICU CharsetDetector guesses from the file's first 2048 bytes. fromClientConfiguration
 * maps the configured string to one of the three constructors. getCharset then either returns the
 * fixed charset without touching the file or runs detection. A null configuredEncoding is what
 * marks detection mode.
 */
package com.zenrelor.agent.file.csv;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Path;
import java.util.Objects;

import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.lang3.StringUtils;

public class FileCharsetDetector {

    static final String DETECT_VALUE = "detect";
    static final String DEFAULT_VALUE = "default";

    /**
     * Caps the bytes given to the detector, so detection reads no more than 2048 bytes however
     * large the file is.
     */
    private static final int MAX_LENGTH = 2048;

    private final Charset configuredEncoding;

    FileCharsetDetector() {
        this.configuredEncoding = null;
    }

    FileCharsetDetector(Charset configuredEncoding) {
        Objects.requireNonNull(configuredEncoding, "fixed encoding can't be null");
        this.configuredEncoding = configuredEncoding;
    }

    /**
     * Unknown or malformed names become IllegalArgumentException here, so a bad name is rejected
     * when the detector is built, not when a file is read.
     */
    FileCharsetDetector(String configuredEncodingStr) {
        Objects.requireNonNull(configuredEncodingStr, "fixed encoding can't be null");
        try {
            this.configuredEncoding = Charset.forName(configuredEncodingStr);
        } catch (IllegalCharsetNameException | UnsupportedCharsetException ex) {
            throw new IllegalArgumentException(
                "Encoding " + configuredEncodingStr + " does not exist or is not supported", ex);
        }
    }

    public static FileCharsetDetector fromClientConfiguration(String encoding) {
        // Case-insensitive: null, "" or "Default" give fixed UTF-8, "DETECT" gives detection, and
        // anything else, such as "ISO-8859-1", is looked up as a charset name.
        if (StringUtils.isEmpty(encoding) || encoding.equalsIgnoreCase(DEFAULT_VALUE)) {
            return new FileCharsetDetector(StandardCharsets.UTF_8);
        } else if (encoding.equalsIgnoreCase(DETECT_VALUE)) {
            return new FileCharsetDetector();
        }
        return new FileCharsetDetector(encoding);
    }

    public Charset getCharset(Path fileToScan) {
        Objects.requireNonNull(fileToScan);
        if (configuredEncoding != null) {
            return configuredEncoding;
        }

        try (
            InputStream is = new BufferedInputStream(new BoundedInputStream(new FileInputStream(fileToScan.toFile()), MAX_LENGTH))) {
            // The name is used only in error messages.
            return getCharsetInternal(fileToScan.getFileName().toFile().getAbsolutePath(), is);
        } catch (IOException ex) {
            throw new IllegalStateException("Can't detect charset for not accessible file " + fileToScan.getFileName(), ex);
        }
    }

    private Charset getCharsetInternal(String sourceName, InputStream is) {
        CharsetMatch charsetMatch;
        try {
            charsetMatch = new CharsetDetector().setText(is).detect();
        } catch (IOException ex) {
            throw new IllegalStateException("Can't detect charset for source " + sourceName, ex);
        }

        // A null match means the detector found no candidate charset.
        if (charsetMatch == null) {
            throw new IllegalStateException("Can't detect charset for source " + sourceName);
        }

        try {
            // ICU may name a charset the JVM does not support; that case becomes an
            // IllegalStateException.
            return Charset.forName(charsetMatch.getName());
        } catch (IllegalCharsetNameException | UnsupportedCharsetException ex) {
            throw new IllegalStateException("The guessed charset " + charsetMatch.getName() + " for source " + sourceName
                + " does not exist or is not supported");
        }
    }

    public boolean isDefaultConfiguration() {
        // Compares by reference with StandardCharsets.UTF_8, so detection mode (null) gives false.
        return StandardCharsets.UTF_8 == configuredEncoding;
    }

}
