/*
 * Reads the LOGSYS column of table T000 for the row whose MANDT equals the given client number,
 * using a remote table query, and returns that single value.
 */
package com.zenrelor.agent.sap.impl.metadata.remote;

import com.sap.conn.jco.JCoDestination;

import java.util.List;

/**
 * Helper to determine partner number for the given client number.
 */
class ReceiverPartnerNumberLocator implements Locator<String> {
  private static final List<String> FIELDS = List.of("LOGSYS");

  private final RemoteTableQuery<String> query;
  private final String clientNumber;

  ReceiverPartnerNumberLocator(String clientNumber) {
    this.clientNumber = clientNumber;
    // Only one field is requested, so the first column of each row is the LOGSYS value.
    this.query = new RemoteTableQuery<>("T000", FIELDS, "MANDT eq '%s'".formatted(clientNumber), x -> x.get(0));
  }

  @Override
  public String apply(final JCoDestination destination) {
    List<String> list = query.streamFrom(destination).toList();
    // Zero rows and more than one row are both rejected, and the message lists the rows that were
    // found.
    if (list.size() != 1) {
      throw new IllegalArgumentException("Unable to find unique LOGSYS for MANDT='%s': %s".formatted(clientNumber, list));
    }
    return list.getFirst();
  }
}
