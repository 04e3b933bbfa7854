// Stand-in for SAP JCo, which no registry serves: a table with a row cursor.
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.List;

/**
 * Field access reads and writes the current row. appendRow adds a row and makes it current;
 * setRow and nextRow move the cursor.
 */
public class JCoTable extends JCoRecord {

    private final List<Object[]> rows = new ArrayList<>();
    private int current = -1;

    public JCoTable(JCoRecordMetaData metaData) {
        super(metaData);
    }

    @Override
    Object[] row() {
        if (current < 0) {
            throw new IllegalStateException("Table " + metaData.getName() + " has no current row");
        }
        return rows.get(current);
    }

    public void appendRow() {
        rows.add(newRow());
        current = rows.size() - 1;
    }

    public int getNumRows() {
        return rows.size();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public void setRow(int index) {
        if (index < 0 || index >= rows.size()) {
            throw new IndexOutOfBoundsException("Row " + index + " out of range in table " + metaData.getName()
                    + " with " + rows.size() + " rows");
        }
        current = index;
    }

    public boolean nextRow() {
        if (current + 1 < rows.size()) {
            current++;
            return true;
        }
        return false;
    }

    /** Moves to the first row, if there is one. */
    public void firstRow() {
        current = rows.isEmpty() ? -1 : 0;
    }

    @Override
    void appendXML(StringBuilder xml, String tag) {
        int saved = current;
        xml.append('<').append(tag).append('>');
        for (int i = 0; i < rows.size(); i++) {
            current = i;
            xml.append("<item>");
            appendFieldsXML(xml);
            xml.append("</item>");
        }
        xml.append("</").append(tag).append('>');
        current = saved;
    }
}
