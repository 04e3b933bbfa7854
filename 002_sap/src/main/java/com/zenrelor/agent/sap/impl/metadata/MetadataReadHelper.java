/*
 * Reads a function's result rows as tab-separated text, taking the first field of each row. Rows
 * come from export table ET_DATA or, when that is absent or empty, from table parameter DATA.
 */
package com.zenrelor.agent.sap.impl.metadata;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.List;

public final class MetadataReadHelper {

    private MetadataReadHelper() {
    }

    @Deprecated(forRemoval = true)
    public static List<String[]> readResponseData(JCoFunction function) {
        List<String[]> result = new ArrayList<>();

        JCoParameterList epl = function.getExportParameterList();
        JCoTable dataTable = null;
        if (epl != null) {
            dataTable = epl.getTable("ET_DATA");
        }

        if (dataTable == null || dataTable.isEmpty()) {
            dataTable = function.getTableParameterList().getTable("DATA");
        }

        int numRows = dataTable.getNumRows();
        for (int i = 0; i < numRows; i++) {
            dataTable.setRow(i);
            String s = dataTable.getString(0);
            // String.split drops trailing empty fields, so "A\t\tB\t\t" yields three elements:
            // "A", "" and "B".
            result.add(s.split("\t"));
        }

        return result;
    }
}
