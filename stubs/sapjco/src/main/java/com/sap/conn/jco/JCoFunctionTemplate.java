// Stand-in for SAP JCo, which no registry serves: the interface of a function module, from the system's repository.
package com.sap.conn.jco;

/**
 * A parameter kind without parameters is null, as it is for JCo.
 */
public class JCoFunctionTemplate {

    private final String name;
    private final JCoListMetaData imports;
    private final JCoListMetaData exports;
    private final JCoListMetaData changing;
    private final JCoListMetaData tables;

    public JCoFunctionTemplate(String name, JCoListMetaData imports, JCoListMetaData exports,
                               JCoListMetaData changing, JCoListMetaData tables) {
        this.name = name;
        this.imports = emptyToNull(imports);
        this.exports = emptyToNull(exports);
        this.changing = emptyToNull(changing);
        this.tables = emptyToNull(tables);
    }

    private static JCoListMetaData emptyToNull(JCoListMetaData list) {
        return list == null || list.getFieldCount() == 0 ? null : list;
    }

    public String getName() {
        return name;
    }

    public JCoListMetaData getImportParameterList() {
        return imports;
    }

    public JCoListMetaData getExportParameterList() {
        return exports;
    }

    public JCoListMetaData getChangingParameterList() {
        return changing;
    }

    public JCoListMetaData getTableParameterList() {
        return tables;
    }

    /** A fresh call with every parameter at its initial value. */
    public JCoFunction getFunction() {
        return new JCoFunction(this);
    }
}
