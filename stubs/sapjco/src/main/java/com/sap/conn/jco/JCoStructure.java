// Stand-in for SAP JCo, which no registry serves: a structure, one row of values.
package com.sap.conn.jco;

public class JCoStructure extends JCoRecord {

    private final Object[] values;

    public JCoStructure(JCoRecordMetaData metaData) {
        super(metaData);
        this.values = newRow();
    }

    @Override
    Object[] row() {
        return values;
    }
}
