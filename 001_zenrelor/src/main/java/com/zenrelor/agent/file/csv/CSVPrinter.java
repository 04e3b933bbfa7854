/*
 * Wraps one Apache Commons CSV printer so callers write through this package's CSVFormat and
 * records. Every method forwards to the printer built in the constructor. Values go out one at a
 * time with print and are ended with println, or a whole record goes out at once. flush and close
 * pass straight through to the wrapped printer and its output.
 */
package com.zenrelor.agent.file.csv;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * Writes values in a {@link CSVFormat}; the Apache Commons CSV printer does the quoting.
 */
public final class CSVPrinter implements Flushable, Closeable {

    /**
     * The wrapped printer tracks the position within the current record, so print and println
     * calls must follow record order.
     */
    private final org.apache.commons.csv.CSVPrinter printer;

    public CSVPrinter(Appendable out, CSVFormat format) throws IOException {
        this.printer = new org.apache.commons.csv.CSVPrinter(out, format.getFormat());
    }

    /**
     * Prints one value of the current record.
     */
    public void print(Object value) throws IOException {
        printer.print(value);
    }

    /**
     * Ends the current record.
     */
    public void println() throws IOException {
        printer.println();
    }

    /**
     * Each argument becomes one value, and the record is then ended.
     */
    public void printRecord(Object... values) throws IOException {
        printer.printRecord(values);
    }

    /**
     * Prints each value of the iterable, e.g. a {@link CSVRecord}, as one record.
     */
    public void printRecord(Iterable<?> values) throws IOException {
        printer.printRecord(values);
    }

    /**
     * Writes nothing unless the format has a comment marker.
     */
    public void printComment(String comment) throws IOException {
        printer.printComment(comment);
    }

    @Override
    public void flush() throws IOException {
        printer.flush();
    }

    @Override
    public void close() throws IOException {
        printer.close();
    }
}
