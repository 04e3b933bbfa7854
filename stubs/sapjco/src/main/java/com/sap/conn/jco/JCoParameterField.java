// Stand-in for SAP JCo, which no registry serves: one parameter of a parameter list.
package com.sap.conn.jco;

public class JCoParameterField extends JCoField {

    JCoParameterField(JCoParameterList list, int index) {
        super(list, index);
    }

    public boolean isOptional() {
        return ((JCoParameterList) record).getListMetaData().isOptional(index);
    }
}
