// Stand-in for SAP JCo, which no registry serves: walks the fields of a record in metadata order.
package com.sap.conn.jco;

import java.util.NoSuchElementException;

public class JCoFieldIterator {

    final JCoRecord record;
    int next;

    JCoFieldIterator(JCoRecord record) {
        this.record = record;
    }

    public boolean hasNextField() {
        return next < record.getFieldCount();
    }

    public JCoField nextField() {
        if (!hasNextField()) {
            throw new NoSuchElementException("No more fields in " + record.metaData.getName());
        }
        return new JCoField(record, next++);
    }
}
