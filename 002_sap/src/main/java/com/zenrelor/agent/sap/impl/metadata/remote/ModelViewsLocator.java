/*
 * Reads every TBD05 row, with no filter, into ModelView records in the order returned.
 */
package com.zenrelor.agent.sap.impl.metadata.remote;

import com.sap.conn.jco.JCoDestination;

import java.util.List;

/**
 * Model-view defines the routing of the message through SAP
 */
public final class ModelViewsLocator implements Locator<List<ModelView>> {

  private static final List<String> FIELDS = List.of(
      "CUSTMODEL", "SNDSYSTEM", "MESTYP", "RCVSYSTEM"
  );

  private final RemoteTableQuery<ModelView> query;

  public ModelViewsLocator() {
    // Values map by position to FIELDS, so the four components follow CUSTMODEL, SNDSYSTEM,
    // MESTYP, RCVSYSTEM; duplicate rows are kept.
    query = new RemoteTableQuery<>(
        "TBD05",
        FIELDS,
        x -> new ModelView(x.get(0), x.get(1), x.get(2), x.get(3))
    );
  }

  @Override
  public List<ModelView> apply(JCoDestination destination) {
    return query.streamFrom(destination).toList();
  }
}
