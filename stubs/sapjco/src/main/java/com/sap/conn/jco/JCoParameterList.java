// Stand-in for SAP JCo, which no registry serves: the import, export, changing or table parameters of a call.
package com.sap.conn.jco;

public class JCoParameterList extends JCoRecord {

    private final Object[] values;

    public JCoParameterList(JCoListMetaData metaData) {
        super(metaData);
        this.values = newRow();
    }

    @Override
    Object[] row() {
        return values;
    }

    public JCoListMetaData getListMetaData() {
        return (JCoListMetaData) metaData;
    }

    public JCoParameterFieldIterator getParameterFieldIterator() {
        return new JCoParameterFieldIterator(this);
    }
}
