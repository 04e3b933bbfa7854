/*
 * Checks whether a function module may be called remotely, and lists remote function modules
 * grouped by application name. fetchFrom first loads the application id-to-name map, then runs a
 * function search and files each returned function under its application's name.
 */
package com.zenrelor.agent.sap.impl.metadata.remote;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;
import com.zenrelor.agent.sap.NameDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FunctionalModules {

  private static final Logger LOG = LoggerFactory.getLogger(FunctionalModules.class);

  private static final List<String> MODES_REMOTE_ENABLED = List.of("R", "X");

  public static void requireRemoteEnabled(JCoDestination destination, String functionName) {
    var info = new FunctionInfoLocator(functionName).apply(destination);
    // Only modes R and X count as remote enabled; any other mode, including blank, fails.
    if (!MODES_REMOTE_ENABLED.contains(info.mode())) {
      var externalMessage = "Function '%s' is not remote enabled in SAP".formatted(functionName);
      // The full TFDIR row goes only to the log, while the thrown message carries just the
      // function name.
      var internalMessage = externalMessage + ": " + info;
      LOG.warn(internalMessage);
      throw new IllegalStateException(externalMessage);
    }
  }

  public static Map<String, List<NameDescription>> fetchFrom(JCoDestination destination)
      throws JCoException {
    var applications = new ApplicationsLocator().apply(destination);

    JCoFunction function = destination.getRepository()
        .getFunction("RFC_FUNCTION_SEARCH_WITHGROUP");
    function.execute(destination);

    JCoTable table = function.getTableParameterList().getTable("FUNCTIONS");
    // TreeMap keeps application names sorted; each list keeps the table's row order.
    var appNameToRfmList = new TreeMap<String, List<NameDescription>>();
    var size = table.getNumRows();
    for (int i = 0; i < size; i++) {
      table.setRow(i);
      var applicationId = table.getString("APPL");
      var rfmName = table.getString("FUNCNAME");
      var rfmDesc = table.getString("STEXT");
      var rfmDescription = new NameDescription(rfmName, rfmDesc.replace('\\', ' '));

      // Functions with a blank APPL are grouped under "<noapp>"; a non-blank id missing from the
      // applications map leaves applicationName null, which throws below.
      var applicationName = applicationId.isBlank()
          ? "<noapp>"
          : applications.get(applicationId);
      if (applicationName == null) {
        var msg = "Inconsistent application data. Not found app for id='%s'"
            .formatted(applicationId);
        throw new IllegalStateException(msg);
      }

      appNameToRfmList
          .computeIfAbsent(applicationName, x -> new ArrayList<>())
          .add(rfmDescription);
    }
    // The outer map is read-only, but the lists inside it remain mutable ArrayLists.
    return Collections.unmodifiableMap(appNameToRfmList);
  }

}
