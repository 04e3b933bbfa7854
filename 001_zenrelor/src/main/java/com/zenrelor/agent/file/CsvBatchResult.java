/*
 * Position result that also carries a batch's parsed CSV records. Its record count is
 * records.size(), so the list must not be null.
 */
package com.zenrelor.agent.file;

import java.nio.file.Path;
import java.util.List;

public class CsvBatchResult extends FilePosition {

    private List<List<String>> records;

    public CsvBatchResult(Path root, Path path, long offset, List<List<String>> records, Path nextFile) {
        super(root, path, offset, records.size(), nextFile, null);
        this.records = records;
    }

    public List<List<String>> getRecords() {
        return records;
    }
}
