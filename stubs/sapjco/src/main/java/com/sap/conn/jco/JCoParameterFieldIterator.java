// Stand-in for SAP JCo, which no registry serves: walks the parameters of a parameter list.
package com.sap.conn.jco;

import java.util.NoSuchElementException;

public class JCoParameterFieldIterator extends JCoFieldIterator {

    JCoParameterFieldIterator(JCoParameterList list) {
        super(list);
    }

    @Override
    public JCoParameterField nextField() {
        if (!hasNextField()) {
            throw new NoSuchElementException("No more parameters in " + record.metaData.getName());
        }
        return new JCoParameterField((JCoParameterList) record, next++);
    }
}
