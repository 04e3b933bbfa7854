// Stand-in for SAP JCo, which no registry serves: the parameters of one kind (import, export, ...) of a function.
package com.sap.conn.jco;

/**
 * Parameter metadata; beyond a record's fields, each parameter may be optional and have a default.
 */
public class JCoListMetaData extends JCoRecordMetaData {

    public JCoListMetaData(String name) {
        super(name);
    }

    /**
     * Adds a parameter; {@code record} is the row type of a structure or table parameter.
     */
    public JCoListMetaData add(String paramName, int type, int length, int decimals, String description,
                               JCoRecordMetaData record, boolean optional, String defaultValue) {
        fields.add(new Field(paramName, type, length, decimals, description, record, optional, defaultValue));
        return this;
    }

    public boolean isOptional(int index) {
        return field(index).optional();
    }

    public String getDefault(int index) {
        return field(index).defaultValue();
    }
}
