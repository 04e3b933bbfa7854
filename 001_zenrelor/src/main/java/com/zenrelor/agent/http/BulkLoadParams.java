/*
 * Mutable holder for bulk-load options bound from JSON using snake_case names, so fileUrl arrives
 * as "file_url" and allowInsertsOnError as "allow_inserts_on_error". Every field except timeout
 * uses a wrapper type, so an option missing from the request stays null and can be told apart from
 * false or 0. The class only stores values; nothing here validates them or checks that they fit
 * together.
 */
package com.zenrelor.agent.http;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BulkLoadParams {

    /**
     * Primitive, so it reads 0 when never set.
     */
    private int timeout;
    private String fileUrl;
    private String tableName;
    /**
     * Null when the request leaves it out.
     */
    private Integer batchSize;
    private Boolean singleTransaction;
    /**
     * Paired with lastRow to bound the rows loaded; both stay null unless given.
     */
    private Integer firstRow;
    private Integer lastRow;
    private Boolean fireTriggers;
    private Boolean keepNulls;
    private Boolean allowInsertsOnError;
    /**
     * Stored as given; no check against allowed values happens here.
     */
    private String dataFileType;
    private String fieldQuote;
    /**
     * fieldQuote and fieldTerminator are kept as raw strings, with no escaping or length check
     * here.
     */
    private String fieldTerminator;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Integer getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(Integer batchSize) {
        this.batchSize = batchSize;
    }

    public Integer getFirstRow() {
        return firstRow;
    }

    public void setFirstRow(Integer firstRow) {
        this.firstRow = firstRow;
    }

    public Integer getLastRow() {
        return lastRow;
    }

    public void setLastRow(Integer lastRow) {
        this.lastRow = lastRow;
    }

    public Boolean isFireTriggers() {
        return fireTriggers;
    }

    public void setFireTriggers(Boolean fireTriggers) {
        this.fireTriggers = fireTriggers;
    }

    public Boolean isKeepNulls() {
        return keepNulls;
    }

    public void setKeepNulls(Boolean keepNulls) {
        this.keepNulls = keepNulls;
    }

    public String getDataFileType() {
        return dataFileType;
    }

    public void setDataFileType(String dataFileType) {
        this.dataFileType = dataFileType;
    }

    public String getFieldQuote() {
        return fieldQuote;
    }

    public void setFieldQuote(String fieldQuote) {
        this.fieldQuote = fieldQuote;
    }

    public String getFieldTerminator() {
        return fieldTerminator;
    }

    public void setFieldTerminator(String fieldTerminator) {
        this.fieldTerminator = fieldTerminator;
    }

    public Boolean isSingleTransaction() {
        return singleTransaction;
    }

    /**
     * Takes a primitive, so this setter can never put singleTransaction back to null.
     */
    public void setSingleTransaction(boolean singleTransaction) {
        this.singleTransaction = singleTransaction;
    }

    public Boolean isAllowInsertsOnError() {
        return allowInsertsOnError;
    }

    /**
     * Unlike the other setters it returns this, so calls can be chained.
     */
    public BulkLoadParams setAllowInsertsOnError(Boolean allowInsertsOnError) {
        this.allowInsertsOnError = allowInsertsOnError;
        return this;
    }
}
