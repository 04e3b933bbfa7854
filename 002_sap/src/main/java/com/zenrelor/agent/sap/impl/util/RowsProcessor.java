package com.zenrelor.agent.sap.impl.util;

import com.sap.conn.jco.JCoTable;

import java.util.function.Consumer;

/**
 * Hides scrolling mechanics (index increments) while rows are retrieved to pass them for further
 * processing.
 */
public final class RowsProcessor {
  private final JCoTable jcoTable;

  public RowsProcessor(final JCoTable jcoTable) {
    this.jcoTable = jcoTable;
  }

  public void forEachRow(final Consumer<JCoTable> function) {
    // The count is read once; afterwards the cursor stays on the last row. The consumer must not
    // move the cursor.
    var count = jcoTable.getNumRows();
    for (int rowIndex = 0; rowIndex < count; rowIndex++) {
      jcoTable.setRow(rowIndex);
      function.accept(jcoTable);
    }
  }
}
