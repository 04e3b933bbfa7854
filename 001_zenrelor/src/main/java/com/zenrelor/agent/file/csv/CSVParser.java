/*
 * Reads CSV records one character at a time with a single character of lookahead. It splits values
 * on the format's delimiter and on line breaks, and handles quoted values with doubled quotes.
 * Every character taken through read adds its encoded byte length to bytePosition; a peeked but
 * unread character is not yet counted. The constructor fixes the charset, consumes a leading byte
 * order mark and reads the header when asked. The iterator then pulls records through nextRecord,
 * nextToken and the parse methods, which share the token buffer, the value list and the peek
 * state.
 */
package com.zenrelor.agent.file.csv;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Parses CSV records from a byte stream decoded in the format's charset, and keeps the byte
 * position reached: after a record has been returned it is the offset, from the start of the
 * stream, of the byte that follows the record and its line break. A later parse can start there.
 * Bytes are counted per character with {@link EncodingCharLocator}, starting with the byte order
 * mark that the charset writes, if any.
 */
public final class CSVParser implements Iterable<CSVRecord>, Closeable {

    private static final int END_OF_STREAM = -1;

    /**
     * Quote value when the format has none; no character reads as it.
     */
    private static final int NO_QUOTE = -2;

    /**
     * Bytes looked at to tell the byte order of a "UTF-16" stream.
     */
    private static final int BYTE_ORDER_SAMPLE = 64;

    private final BufferedReader reader;
    private final boolean closeInput;
    private final EncodingCharLocator charLocator;
    private final char delimiter;
    private final int quote;
    private final boolean ignoreEmptyLines;
    private final Map<String, Integer> headerMap;

    /**
     * One token buffer is reused for every value, so each value's text is copied out as a String
     * before the next token is parsed.
     */
    private final Token token = new Token();
    private final List<String> values = new ArrayList<>();

    /**
     * hasPeeked and peeked hold one character of lookahead, which peek fills and read hands out.
     */
    private boolean hasPeeked;
    private int peeked;
    /**
     * True when the last token ended on a delimiter, so an end of stream right after it still
     * yields a trailing empty value, e.g. "a," gives [a, ""].
     */
    private boolean afterDelimiter;
    private long bytePosition;
    private long recordNumber;
    private CSVRecord pending;

    public CSVParser(InputStream in, CSVFormat format) throws IOException {
        this(in, true, format);
    }

    /**
     * @param closeInput whether {@link #close()} also closes the stream
     */
    public CSVParser(InputStream in, boolean closeInput, CSVFormat format) throws IOException {
        Charset charset = format.getEncoding();
        org.apache.commons.csv.CSVFormat settings = format.getFormat();
        // Starts at the byte count the charset writes before its first character, taken from the
        // charset as configured.
        this.bytePosition = EncodingCharLocator.getStartBytesCount(charset);
        BufferedInputStream bytes = new BufferedInputStream(in);
        // Only the generic UTF-16 charset is replaced by an explicit byte order; UTF-16LE and
        // UTF-16BE are used as given.
        if (StandardCharsets.UTF_16.equals(charset)) {
            charset = utf16ByteOrder(bytes);
        }
        this.reader = new BufferedReader(new InputStreamReader(bytes, charset));
        this.closeInput = closeInput;
        this.charLocator = new EncodingCharLocator(charset);
        // Only the first character of the delimiter string is used, so a multi-character delimiter
        // splits on its first character alone.
        this.delimiter = settings.getDelimiterString().charAt(0);
        // A missing quote maps to NO_QUOTE, so the c == quote test in nextToken never matches.
        this.quote = settings.getQuoteCharacter() == null ? NO_QUOTE : settings.getQuoteCharacter();
        this.ignoreEmptyLines = settings.getIgnoreEmptyLines();
        // a byte order mark that the decoder keeps as a character (UTF-8, UTF-16LE/BE) is counted,
        // not parsed into the first value
        if (peek() == '\uFEFF') {
            read();
        }
        // The header line is consumed here, so bytePosition already points past it when the first
        // data record is read; an empty stream gives an empty header map rather than null.
        this.headerMap = settings.getHeader() == null ? null : readHeaderMap();
        // the header record is not counted, so the first data record is number 1
        this.recordNumber = 0;
    }

    /**
     * The "UTF-16" decoder takes its byte order from a byte order mark and drops the mark uncounted,
     * and a batch that resumes past the mark would be read big-endian. The order is told here: by
     * the mark, which is then read as a character and counted, else by where the zero bytes of the
     * first characters fall (the high byte of ASCII text).
     */
    private static Charset utf16ByteOrder(BufferedInputStream in) throws IOException {
        in.mark(BYTE_ORDER_SAMPLE);
        byte[] head = in.readNBytes(BYTE_ORDER_SAMPLE);
        in.reset();
        if (head.length >= 2 && head[0] == (byte) 0xFE && head[1] == (byte) 0xFF) {
            return StandardCharsets.UTF_16BE;
        }
        if (head.length >= 2 && head[0] == (byte) 0xFF && head[1] == (byte) 0xFE) {
            return StandardCharsets.UTF_16LE;
        }
        // Example: 'a' in little-endian is 61 00, a zero at odd index 1 that counts +1; in
        // big-endian it is 00 61, a zero at even index 0 that counts -1. A tie, such as a sample
        // with no zero bytes, falls to big-endian.
        int littleEndian = 0;
        for (int i = 0; i < head.length; i++) {
            if (head[i] == 0) {
                littleEndian += i % 2 == 0 ? -1 : 1;
            }
        }
        return littleEndian > 0 ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_16BE;
    }

    /**
     * The first record holds the column names.
     */
    private Map<String, Integer> readHeaderMap() throws IOException {
        // Header names follow the same rules as data, quotes included; a repeated name keeps the
        // index of its last occurrence, e.g. a,b,a maps a to 2.
        CSVRecord first = nextRecord();
        String[] names = first == null ? new String[0] : first.values();
        Map<String, Integer> map = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) {
            map.put(names[i], i);
        }
        return map;
    }

    /**
     * Column names mapped to their index, in column order; null when the format has no header.
     */
    public Map<String, Integer> getHeaderMap() {
        return headerMap == null ? null : new LinkedHashMap<>(headerMap);
    }

    /**
     * The number of the last data record read, from 1.
     */
    public long getRecordNumber() {
        return recordNumber;
    }

    public long getBytePosition() {
        return bytePosition;
    }

    /**
     * Each record is read when hasNext() is called, never ahead of it, so the byte position stays
     * at the end of the last record returned.
     */
    @Override
    public Iterator<CSVRecord> iterator() {
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                if (pending == null) {
                    try {
                        pending = nextRecord();
                    } catch (IOException e) {
                        // Iterator methods cannot throw checked exceptions, so parse errors such
                        // as an unclosed quote surface as UncheckedIOException.
                        throw new UncheckedIOException(e);
                    }
                }
                return pending != null;
            }

            @Override
            public CSVRecord next() {
                if (!hasNext()) {
                    throw new NoSuchElementException("No more CSV records");
                }
                CSVRecord next = pending;
                pending = null;
                return next;
            }
        };
    }

    @Override
    public void close() throws IOException {
        if (closeInput) {
            reader.close();
        }
    }

    private CSVRecord nextRecord() throws IOException {
        values.clear();
        // Only line breaks before a record starts are skipped, so a line of blanks or lone
        // delimiters is still a record; without this flag an empty line yields one empty value.
        if (ignoreEmptyLines) {
            while (peek() == '\r' || peek() == '\n') {
                read();
            }
        }
        // Tokens are read while they end on a delimiter; the first one that ends on a line break
        // or at the end of the stream closes the record.
        do {
            nextToken();
            switch (token.type) {
            case TOKEN:
            case EORECORD:
                values.add(token.content.toString());
                break;
            case EOF:
                // At the end of the stream a value is kept only if the token is ready: "a,b"
                // without a final break keeps b, while an end right after a break adds nothing.
                if (token.isReady) {
                    values.add(token.content.toString());
                }
                break;
            }
        } while (token.type == Token.Type.TOKEN);
        if (values.isEmpty()) {
            return null;
        }
        recordNumber++;
        return new CSVRecord(values.toArray(new String[0]));
    }

    private void nextToken() throws IOException {
        token.reset();
        int c = read();
        if (c == END_OF_STREAM) {
            // a delimiter right before the end leaves one empty value
            token.type = Token.Type.EOF;
            token.isReady = afterDelimiter;
        } else if (c == quote) {
            parseQuoted();
        } else {
            // A quote is special only as the first character of a value; one met later inside an
            // unquoted value is kept as plain text.
            parseSimple(c);
        }
        afterDelimiter = token.type == Token.Type.TOKEN;
    }

    private void parseSimple(int c) throws IOException {
        while (!endsToken(c)) {
            token.content.append((char) c);
            c = read();
        }
    }

    private void parseQuoted() throws IOException {
        while (true) {
            int c = read();
            if (c == END_OF_STREAM) {
                throw new IOException("End of stream inside a quoted value in record " + (recordNumber + 1));
            }
            // Example: "say ""hi""" gives say "hi"; a quote followed by anything else ends the
            // value.
            if (c == quote) {
                if (peek() != quote) {
                    break;
                }
                read(); // a doubled quote stands for one
            }
            token.content.append((char) c);
        }
        // only blanks may follow the closing quote
        int c = read();
        while (!endsToken(c)) {
            // Example: "a" followed by blanks and then a delimiter passes and gives a, while "a"x
            // fails; the error names the record being read, counted from 1.
            if (!Character.isWhitespace(c)) {
                throw new IOException("Invalid char '" + (char) c + "' after a quoted value in record " + (recordNumber + 1));
            }
            c = read();
        }
    }

    /**
     * Sets the token type and returns true when c ends the value: a delimiter, a line break (a
     * following '\n' after '\r' is consumed) or the end of the stream.
     */
    private boolean endsToken(int c) throws IOException {
        if (c == END_OF_STREAM) {
            token.type = Token.Type.EOF;
        } else if (c == delimiter) {
            token.type = Token.Type.TOKEN;
        } else if (c == '\n') {
            token.type = Token.Type.EORECORD;
        } else if (c == '\r') {
            // A lone '\r' also ends a record; when a '\n' follows, both are consumed, so the byte
            // position passes the whole break.
            if (peek() == '\n') {
                read();
            }
            token.type = Token.Type.EORECORD;
        } else {
            return false;
        }
        token.isReady = true;
        return true;
    }

    private int peek() throws IOException {
        if (!hasPeeked) {
            // The parser looks at most one character ahead, so the BufferedReader may have
            // buffered more, but only characters taken by read count toward bytePosition.
            peeked = reader.read();
            hasPeeked = true;
        }
        return peeked;
    }

    private int read() throws IOException {
        int c = peek();
        hasPeeked = false;
        if (c != END_OF_STREAM && !Character.isLowSurrogate((char) c)) {
            // a surrogate pair is counted once, on its high half
            bytePosition += charLocator.getBytesCount((char) c);
        }
        return c;
    }
}
