/*
 * Request for a batch scan of delimited files, bound from JSON. It names the location (path, file,
 * pattern) and the resume offset, the record limit, the CSV dialect and the encoding. Its
 * getValid* accessors fill in defaults for unset values, and Csv.parseFromStream reads them along
 * with getLimit, getEncoding and isSkipHeader.
 */
package com.zenrelor.agent.file;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import org.springframework.util.StringUtils;

/**
 * Snake-case naming maps fields such as skipHeader and quoteChar to the JSON keys skip_header and
 * quote_char.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BatchScanOperation {
    private String path;
    private String file;
    private String pattern;
    /**
     * Byte position at which scanning resumes. Csv adds it to the parser's position to produce the
     * next offset.
     */
    private Long offset;
    /**
     * Csv unboxes this in its loop, so it must be set before parsing. Because the check follows
     * the first record, 0 or 1 still yields one record.
     */
    private Integer limit;
    private String separator;
    private String quoteChar;
    /**
     * Csv honours this only when the valid offset is 0, since a later batch starts partway into
     * the file.
     */
    private boolean skipHeader;
    private boolean recurse;
    private boolean noRename;
    private String encoding;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    /**
     * hasLength treats both null and "" as no file.
     */
    public boolean hasFile() {
        return StringUtils.hasLength(file);
    }

    public Long getOffset() {
        return offset;
    }

    public void setOffset(Long offset) {
        this.offset = offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    /**
     * A null or negative offset becomes 0. For example, -5 gives 0 and 2048 stays 2048.
     */
    public Long getValidOffset() {
        return (offset != null && offset >= 0L) ? offset : 0L;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    /**
     * Only the first character is used. null or "" gives ',', and ";|" gives ';'.
     */
    public char getValidSeparator() {
        return !StringUtils.hasLength(separator) ? ',' : separator.charAt(0);
    }

    public String getQuoteChar() {
        return quoteChar;
    }

    public void setQuoteChar(String quoteChar) {
        this.quoteChar = quoteChar;
    }

    /**
     * Same rule as the separator. An unset or empty value gives '"', and otherwise the first
     * character is used.
     */
    public char getValidQuoteChar() {
        return !StringUtils.hasLength(quoteChar) ? '"' : quoteChar.charAt(0);
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean isSkipHeader() {
        return skipHeader;
    }

    public void setSkipHeader(boolean skipHeader) {
        this.skipHeader = skipHeader;
    }

    public boolean isRecurse() {
        return recurse;
    }

    public void setRecurse(boolean recurse) {
        this.recurse = recurse;
    }

    public boolean isNoRename() {
        return noRename;
    }

    public void setNoRename(boolean noRename) {
        this.noRename = noRename;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public String toString() {
        return "BatchScanOperation{" +
                "path='" + path + '\'' +
                ", file='" + file + '\'' +
                ", pattern='" + pattern + '\'' +
                ", offset=" + offset +
                ", limit=" + limit +
                ", separator='" + separator + '\'' +
                ", quoteChar='" + quoteChar + '\'' +
                ", skipHeader=" + skipHeader +
                ", recurse=" + recurse +
                ", noRename=" + noRename +
                ", encoding=" + encoding +
                '}';
    }
}
