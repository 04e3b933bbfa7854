/*
 * Reads the rows of an IDOC_CONTROL_REC_40 table into control records keyed by IDoc number. Each
 * record carries the type identity built from MESTYP, IDOCTYP and CIMTYP, and the row's fields as
 * a map.
 */
package com.zenrelor.agent.sap.impl.doc.receive;

import com.sap.conn.jco.JCoTable;
import com.zenrelor.agent.sap.impl.doc.TypeIdentity;
import com.zenrelor.agent.sap.impl.json.IDocSegmentDC40;
import com.zenrelor.agent.sap.impl.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Map;

record ControlRec40(
        String docNumber,
        TypeIdentity typeIdentity,
        Map<String, Object> nodeDc40
) {
    static Map<String, ControlRec40> extractAllFrom(JCoTable table) {
        int size = table.getNumRows();
        // The do-while reads the current row before advancing, so an empty table is rejected up
        // front rather than producing a record from no row.
        if (size < 1) {
            throw new IllegalStateException("JCoTable for IDOC_CONTROL_REC_40 is empty");
        }

        var list = new ArrayList<ControlRec40>(size);
        do {
            list.add(new ControlRec40(
                    table.getString("DOCNUM"),
                    TypeIdentity.create(
                            table.getString("MESTYP"),
                            table.getString("IDOCTYP"),
                            table.getString("CIMTYP")
                    ),
                    IDocSegmentDC40.transferToJsonFromTable(table, IDocSegmentDC40.getEDI_DC40().getFields())
            ));
        } while (table.nextRow());

        // Each IDoc number may appear once; a second row with the same number aborts the whole
        // extraction.
        return CollectionUtil.groupUniques(list, ControlRec40::docNumber,
                dupDocNumber -> {
                    throw new IllegalStateException("Unexpected multiple control records for Doc [%s]"
                            .formatted(dupDocNumber));
                }
        );
    }
}
