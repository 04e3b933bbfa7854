/*
 * Keeps one record's values in the array it was given, not a copy, and exposes them by index or by
 * iteration.
 */
package com.zenrelor.agent.file.csv;

import java.util.Arrays;
import java.util.Iterator;

/**
 * The values of one parsed record, in file order.
 */
public final class CSVRecord implements Iterable<String> {

    private final String[] values;

    CSVRecord(String[] values) {
        this.values = values;
    }

    /**
     * @throws ArrayIndexOutOfBoundsException when the record has fewer values
     */
    public String get(int index) {
        return values[index];
    }

    @Override
    public Iterator<String> iterator() {
        // Arrays.asList gives a view of the array, so the iterator's remove throws
        // UnsupportedOperationException.
        return Arrays.asList(values).iterator();
    }

    String[] values() {
        return values;
    }
}
