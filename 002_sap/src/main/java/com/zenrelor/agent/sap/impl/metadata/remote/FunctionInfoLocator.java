/*
 * Looks up one function's name, group and processing mode in TFDIR by exact name, and fails unless
 * the lookup yields exactly one row.
 */
package com.zenrelor.agent.sap.impl.metadata.remote;

import com.sap.conn.jco.JCoDestination;

import java.util.List;

final class FunctionInfoLocator implements Locator<FunctionInfoLocator.FunctionInfo> {

  private static final List<String> FIELDS = List.of(
      "FUNCNAME", // Function name
      "PNAME", // Function group
      "FMODE" // Processing mode
  );

  private final String functionName;
  private final RemoteTableQuery<FunctionInfo> query;

  FunctionInfoLocator(String functionName) {
    this.functionName = functionName;
    query = new RemoteTableQuery<>(
        "TFDIR",
        FIELDS,
        "FUNCNAME eq '%s'".formatted(literal(functionName)),
        x -> new FunctionInfo(x.get(0), x.get(1), x.get(2))
    );
  }

  @Override
  public FunctionInfo apply(JCoDestination destination) {
    var list = query.streamFrom(destination).toList();
    // Both zero and several matches throw IllegalArgumentException, with the rows found included
    // in the message.
    if (list.size() != 1) {
      throw new IllegalArgumentException("Unable to find unique function by name (%s): %s"
          .formatted(functionName, list));
    }
    return list.getFirst();
  }

  private static String literal(String value) {
    // Doubles single quotes so the name stays inside its quoted literal; null becomes the text
    // null.
    return String.valueOf(value).replace("'", "''");
  }

  record FunctionInfo(
      String name,
      String group,
      String mode
  ) {

    @Override
    public String toString() {
      // Includes the table and field names so a logged result can be matched to the remote row.
      return "FunctionInfo[TFDIR, FUNCNAME='%s', PNAME='%s', FMODE='%s']"
          .formatted(name, group, mode);
    }

  }


}
