/*
 * Reads the rows of an IDOC_DATA_REC_40 table into segment records and groups them by IDoc number,
 * keeping row order within each group.
 */
package com.zenrelor.agent.sap.impl.doc.receive;

import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

record DataRec40(
        String docNumber,
        String docSData,
        String segName,
        int segNumber,
        int parentSegNumber
) {
    static Map<String, List<DataRec40>> extractAllFrom(JCoTable table) {
        int size = table.getNumRows();
        // Rejected before the do-while, which would otherwise read a row from an empty table.
        if (size < 1) {
            throw new IllegalStateException("JCoTable for IDOC_DATA_REC_40 is empty");
        }

        var list = new ArrayList<DataRec40>(size);
        do {
            list.add(new DataRec40(
                    table.getString("DOCNUM"),
                    table.getString("SDATA"),
                    table.getString("SEGNAM"),
                    table.getInt("SEGNUM"),
                    table.getInt("PSGNUM")
            ));
        } while (table.nextRow());

        // groupingBy accepts any number of segments per IDoc number; uniqueness of segment numbers
        // is checked later, when one IDoc is assembled.
        var groupedByKey = list.stream()
                .collect(Collectors.groupingBy(DataRec40::docNumber));
        return Collections.unmodifiableMap(groupedByKey);
    }
}
