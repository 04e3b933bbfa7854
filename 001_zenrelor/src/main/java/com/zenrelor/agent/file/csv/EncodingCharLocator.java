/*
 * Estimates how many bytes one char takes in a charset, choosing a rule once in the constructor.
 * It also works out how long a charset's byte order mark is. Charsets it does not recognise count
 * as one byte per char.
 */
package com.zenrelor.agent.file.csv;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Tells how many bytes a character takes in a given charset.
 */
public class EncodingCharLocator {

    private final CharsetProperty charsetProperty;

    public EncodingCharLocator(Charset charset) {
        Objects.requireNonNull(charset);

        // UTF-8 is matched by reference with StandardCharsets.UTF_8, while UTF-16 and UTF-32 are
        // matched by name substring, so UTF-16LE and UTF-16BE also map to UTF16.
        if (charset == StandardCharsets.UTF_8) {
            charsetProperty = CharsetProperty.UTF8;
        } else if (charset.name().contains("UTF-16")) {
            charsetProperty = CharsetProperty.UTF16;
        } else if (charset.name().contains("UTF-32")) {
            charsetProperty = CharsetProperty.UTF32;
        } else {
            charsetProperty = CharsetProperty.DEFAULT;
        }
    }

    public static int getStartBytesCount(Charset charset) {
        // a byte order mark makes the encoded sample longer than its characters alone
        var sample = "abc";
        var bytes = sample.getBytes(charset);
        // "abc" is three chars. 8 bytes means a 2-byte mark plus 3×2 bytes, and 16 bytes means a
        // 4-byte mark plus 3×4 bytes. UTF-8 (3 bytes) or UTF-16LE (6 bytes) give 0.
        switch (bytes.length) {
        case 8:
            return 2;
        case 16:
            return 4;
        default:
            return 0;
        }
    }

    public int getBytesCount(char ch) {
        return charsetProperty.getBytesCount(ch);
    }

    private static enum CharsetProperty {
        UTF8 {
            @Override
            int getBytesCount(char ch) {
                // Up to 0x7F takes one byte and up to 0x7FF takes two, so 'é' (0xE9) gives 2. A
                // high surrogate stands for a whole 4-byte supplementary code point; anything else
                // takes three bytes.
                if (ch <= 0x7F) {
                    return 1;
                } else if (ch <= 0x7FF) {
                    return 2;
                } else if (Character.isHighSurrogate(ch)) {
                    return 4;
                } else {
                    return 3;
                }
            }
        },
        UTF16 {
            @Override
            int getBytesCount(char ch) {
                // A high surrogate counts as the full 4-byte surrogate pair; every other char
                // counts as 2 bytes.
                if (Character.isHighSurrogate(ch)) {
                    return 4;
                }
                return 2;
            }
        },
        UTF32 {
            @Override
            int getBytesCount(char ch) {
                return 4;
            }
        },
        DEFAULT;

        int getBytesCount(char ch) {
            return 1;
        }

    }
}
