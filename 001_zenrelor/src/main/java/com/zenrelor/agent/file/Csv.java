/*
 * Parses one batch of CSV records from a stream, using the operation's separator, quote character
 * and encoding and skipping empty lines. Each record goes to the optional collector as an
 * immutable list. The record count is stored in recordCount, and the byte offset at which the next
 * batch should resume is returned.
 */
package com.zenrelor.agent.file;

import com.google.common.collect.ImmutableList;
import com.zenrelor.agent.file.csv.CSVFormat;
import com.zenrelor.agent.file.csv.CSVParser;
import com.zenrelor.agent.file.csv.CSVRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.mutable.MutableInt;

public class Csv {

    public static long parseFromStream(InputStream inputStream, BatchScanOperation operation, Consumer<List<String>> recordCollector, MutableInt recordCount) throws IOException {
        int totalLines = 0;
        char separator = operation.getValidSeparator();
        char quoteChar = operation.getValidQuoteChar();
        CSVFormat format = CSVFormat.DEFAULT.withDelimiter(separator).withQuote(quoteChar)
                .withEncodingName(operation.getEncoding())
                .withIgnoreEmptyLines();
        // The first record is taken as a header only at the start of the file. A resumed batch
        // treats every record as data.
        if (operation.getValidOffset() == 0 && operation.isSkipHeader()) {
            format = format.withFirstRecordAsHeader();
        }
        try (CSVParser csv = new CSVParser(inputStream, format)) {
            for (CSVRecord record : csv) {
                if (recordCollector != null) {
                    recordCollector.accept(ImmutableList.copyOf(record.iterator()));
                }
                totalLines++;
                // With limit 100, parsing stops right after the 100th record.
                if (totalLines >= operation.getLimit()) {
                    break;
                }
            }
            recordCount.setValue(totalLines);
            // Adds the starting offset to the parser's position: offset 2048 plus 512 bytes
            // consumed gives 2560. This is absolute only if the stream began at that offset.
            return operation.getValidOffset() + csv.getBytePosition();
        }
    }

}
