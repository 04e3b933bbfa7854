// Stand-in for the SAP system behind JCo (no SAP system can run here): one database table or structure of the system.
package com.zenrelor.stub.sap;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Columns carry the ABAP internal type letter (C, N, D, T, I, P, F, g, X), a length, a key flag
 * and a text. Values are held as text in the internal format (dates yyyyMMdd, times HHmmss); a
 * table without rows serves as a structure type for function parameters.
 */
public final class Table {

    private static final Map<Character, Integer> JCO_TYPES = Map.of('C', JCoMetaData.TYPE_CHAR, 'N', JCoMetaData.TYPE_NUM,
            'D', JCoMetaData.TYPE_DATE, 'T', JCoMetaData.TYPE_TIME, 'I', JCoMetaData.TYPE_INT, 'P', JCoMetaData.TYPE_BCD,
            'F', JCoMetaData.TYPE_FLOAT, 'g', JCoMetaData.TYPE_STRING, 'X', JCoMetaData.TYPE_BYTE);

    public record Column(String name, char type, int length, int decimals, boolean key, String text) {
    }

    private final String name;
    private final List<Column> columns;
    private final List<String[]> rows = new ArrayList<>();
    private final JCoRecordMetaData recordMetaData;

    Table(String name, List<Column> columns) {
        this.name = name;
        this.columns = List.copyOf(columns);
        this.recordMetaData = new JCoRecordMetaData(name);
        columns.forEach(c -> recordMetaData.add(c.name(), JCO_TYPES.get(c.type()), c.length(), c.decimals(), c.text(), null));
    }

    public String name() {
        return name;
    }

    public List<Column> columns() {
        return columns;
    }

    /** The row type of this table, for structure and table parameters. */
    public JCoRecordMetaData recordMetaData() {
        return recordMetaData;
    }

    public int indexOf(String column) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).name().equals(column)) {
                return i;
            }
        }
        return -1;
    }

    /** Adds a row given by column name; columns not given stay blank. */
    public synchronized void insert(Map<String, String> values) {
        String[] row = new String[columns.size()];
        for (int i = 0; i < row.length; i++) {
            row[i] = values.getOrDefault(columns.get(i).name(), "");
        }
        Set<String> unknown = new HashSet<>(values.keySet());
        columns.forEach(c -> unknown.remove(c.name()));
        if (!unknown.isEmpty()) {
            throw new IllegalArgumentException("Table " + name + " has no columns " + unknown);
        }
        // No key check is made: a row whose key columns repeat those of another row is still
        // added, where the SAP database rejects a duplicate primary key.
        rows.add(row);
    }

    synchronized void insert(String[] row) {
        if (row.length != columns.size()) {
            throw new IllegalArgumentException("Table " + name + " has " + columns.size() + " columns, row has " + row.length);
        }
        rows.add(row);
    }

    /** A copy of the rows that match. */
    public synchronized List<String[]> select(Predicate<String[]> where) {
        return rows.stream().filter(where).map(String[]::clone).toList();
    }

    /** Sets a column in every matching row; returns how many rows changed. */
    public synchronized int update(Predicate<String[]> where, String column, String value) {
        int index = indexOf(column);
        int count = 0;
        for (String[] row : rows) {
            if (where.test(row)) {
                row[index] = value;
                count++;
            }
        }
        return count;
    }
}
