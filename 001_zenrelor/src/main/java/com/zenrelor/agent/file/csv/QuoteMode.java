package com.zenrelor.agent.file.csv;

/**
 * Defines quote policy when writing the CSV file.
 */
public enum QuoteMode {
    /**
     * Quotes all fields.
     */
    ALL,

    /**
     * Quotes all non-null fields.
     */
    ALL_NON_NULL,

    /**
     * Only quotes these fields which contain special characters such as the field delimiter, quote character or any of the characters in
     * the line separator string.
     */
    MINIMAL,

    /**
     * Quotes all non-numeric fields.
     */
    NON_NUMERIC,

    /**
     * Never quotes fields.
     */
    NONE
}
