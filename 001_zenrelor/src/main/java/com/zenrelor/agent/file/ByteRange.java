/*
 * Describes an inclusive byte range within a resource of a known total size. It applies the range
 * either by positioning a FileChannel at start or by copying exactly length bytes from a stream.
 * all(total) returns a variant spanning the whole resource, which leaves the channel untouched and
 * copies the stream to its end.
 */
package com.zenrelor.agent.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import org.apache.commons.io.IOUtils;

public class ByteRange {
    private final long start;
    private final long end;
    private final long length;
    private final long total;

    public ByteRange(long start, long end, long total) {
        this.start = start;
        this.end = end;
        // The end is inclusive: start 0 and end 499 give a length of 500.
        this.length = end - start + 1;
        this.total = total;
    }

    /**
     * An empty substring yields -1. For "bytes=100-", sublong(v, 6, 9) is 100 and sublong(v, 10,
     * 10) is -1. Non-digits throw NumberFormatException.
     */
    public static long sublong(String value, int beginIndex, int endIndex) {
        String substring = value.substring(beginIndex, endIndex);
        return (substring.length() > 0) ? Long.parseLong(substring) : -1;
    }

    public FileChannel channel(FileChannel source) throws IOException {
        return source.position(start);
    }

    public long copy(InputStream input, OutputStream output) throws IOException {
        // An input offset of 0 skips nothing, so the stream must already be at start. The copy
        // stops after length bytes or at the end of the stream.
        return IOUtils.copyLarge(input, output, 0, length);
    }

    public long getLength() {
        return length;
    }

    public long getTotal() {
        return total;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public int getPercentCompleted() {
        // For example, end 499 and total 1000 give (int)(100 * 500 / 1000) = 50.
        return (int) (100d * (end + 1) / total);
    }

    public boolean isPartial() {
        // Partial unless the range covers byte 0 through byte total - 1. For example, 0 to 999 of
        // 1000 is not partial.
        return start > 0 || end < total - 1;
    }

    @Override
    public String toString() {
        return "ByteRange{" +
                "start=" + start +
                ", end=" + end +
                ", length=" + length +
                ", total=" + total +
                '}';
    }

    public static ByteRange all(long total) {
        // The inherited fields stay at start 0, end 0 and length 1. Only the overridden methods
        // and getTotal describe the whole resource.
        return new ByteRange(0L, 0L, total) {

            @Override
            public FileChannel channel(FileChannel source) throws IOException {
                return source;
            }

            @Override
            public long copy(InputStream input, OutputStream output) throws IOException {
                return IOUtils.copyLarge(input, output);
            }

            @Override
            public boolean isPartial() {
                return false;
            }

            @Override
            public int getPercentCompleted() {
                return 100;
            }

            @Override
            public String toString() {
                return "ByteRange{ALL," + getTotal() + "}";
            }
        };
    }
}
