/*
 * Wraps an Apache Commons CSV format together with a charset as one immutable value. Every
 * with-method builds a new instance from the changed Commons format or charset and leaves the
 * receiver unchanged. Chains start from DEFAULT, and the parser and printer in this package read
 * the Commons format through the package-private getFormat.
 */
package com.zenrelor.agent.file.csv;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * An immutable CSV format: the Apache Commons CSV format for delimiter, quote, header and record
 * separator, plus the charset that {@link CSVParser} decodes a byte stream with.
 */
public final class CSVFormat {

    /**
     * Comma, double quote, "\r\n" records, empty lines ignored, UTF-8.
     */
    public static final CSVFormat DEFAULT = new CSVFormat(org.apache.commons.csv.CSVFormat.DEFAULT, StandardCharsets.UTF_8);

    private final org.apache.commons.csv.CSVFormat format;
    private final Charset encoding;

    private CSVFormat(org.apache.commons.csv.CSVFormat format, Charset encoding) {
        this.format = format;
        this.encoding = encoding;
    }

    public CSVFormat withDelimiter(char delimiter) {
        return new CSVFormat(format.withDelimiter(delimiter), encoding);
    }

    /**
     * Char 0, which callers pass when no quote was given, turns quoting off.
     */
    public CSVFormat withQuote(char quote) {
        // Example: withQuote('"') quotes with double quotes, while withQuote((char) 0) sets no
        // quote, which CSVParser then reads as having none.
        return new CSVFormat(format.withQuote(quote == 0 ? null : Character.valueOf(quote)), encoding);
    }

    public CSVFormat withFirstRecordAsHeader() {
        return new CSVFormat(format.withFirstRecordAsHeader(), encoding);
    }

    public CSVFormat withIgnoreEmptyLines() {
        return new CSVFormat(format.withIgnoreEmptyLines(), encoding);
    }

    public CSVFormat withRecordSeparator(char recordSeparator) {
        return new CSVFormat(format.withRecordSeparator(recordSeparator), encoding);
    }

    public CSVFormat withRecordSeparator(String recordSeparator) {
        return new CSVFormat(format.withRecordSeparator(recordSeparator), encoding);
    }

    public CSVFormat withEncoding(Charset encoding) {
        // Null is refused here, so a format always has a charset to decode with.
        return new CSVFormat(format, Objects.requireNonNull(encoding, "encoding"));
    }

    /**
     * A null name keeps the current charset.
     */
    public CSVFormat withEncodingName(String encodingName) {
        // Charset.forName throws for an unknown or illegal name, so a bad name fails here rather
        // than at parse time.
        return encodingName == null ? this : withEncoding(Charset.forName(encodingName));
    }

    /**
     * An empty array when the first record is the header, null when there is no header.
     */
    public String[] getHeader() {
        // The parser tests this for null to decide whether to read a header record.
        return format.getHeader();
    }

    public Charset getEncoding() {
        return encoding;
    }

    public CSVPrinter print(Appendable out) throws IOException {
        return new CSVPrinter(out, this);
    }

    org.apache.commons.csv.CSVFormat getFormat() {
        return format;
    }
}
