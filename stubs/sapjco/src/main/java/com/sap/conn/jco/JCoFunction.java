// Stand-in for SAP JCo, which no registry serves: one call of a function module with its parameter values.
package com.sap.conn.jco;

import java.util.stream.Stream;

public class JCoFunction {

    private final JCoFunctionTemplate template;
    private final JCoParameterList imports;
    private final JCoParameterList exports;
    private final JCoParameterList changing;
    private final JCoParameterList tables;

    JCoFunction(JCoFunctionTemplate template) {
        this.template = template;
        this.imports = list(template.getImportParameterList());
        this.exports = list(template.getExportParameterList());
        this.changing = list(template.getChangingParameterList());
        this.tables = list(template.getTableParameterList());
    }

    private static JCoParameterList list(JCoListMetaData metaData) {
        return metaData == null ? null : new JCoParameterList(metaData);
    }

    public String getName() {
        return template.getName();
    }

    public JCoFunctionTemplate getFunctionTemplate() {
        return template;
    }

    public JCoParameterList getImportParameterList() {
        return imports;
    }

    public JCoParameterList getExportParameterList() {
        return exports;
    }

    public JCoParameterList getChangingParameterList() {
        return changing;
    }

    public JCoParameterList getTableParameterList() {
        return tables;
    }

    /**
     * Runs the function module in the system behind the destination. Afterwards every table
     * parameter and table export sits on its first row, as JCo leaves them.
     */
    public void execute(JCoDestination destination) throws JCoException {
        destination.execute(this);
        Stream.of(exports, changing, tables).filter(l -> l != null).forEach(list -> {
            for (int i = 0; i < list.getFieldCount(); i++) {
                if (list.getValue(i) instanceof JCoTable table) {
                    table.firstRow();
                }
            }
        });
    }

    public String toXML() {
        StringBuilder xml = new StringBuilder("<" + getName() + ">");
        if (imports != null) imports.appendXML(xml, "INPUT");
        if (changing != null) changing.appendXML(xml, "CHANGING");
        if (exports != null) exports.appendXML(xml, "OUTPUT");
        if (tables != null) tables.appendXML(xml, "TABLES");
        return xml.append("</").append(getName()).append('>').toString();
    }

    @Override
    public String toString() {
        return toXML();
    }
}
