/*
 * Lists the message types configured in EDP21 for one sender partner number, without duplicates
 * and in natural string order.
 */
package com.zenrelor.agent.sap.impl.metadata.remote;

import com.sap.conn.jco.JCoDestination;

import java.util.List;

public final class MessageTypesLocator implements Locator<List<String>> {

  private final RemoteTableQuery<String> query;

  public MessageTypesLocator(String partnerNumber) {
    query = new RemoteTableQuery<>(
        "EDP21",
        List.of("MESTYP"),
        "SNDPRN eq '%s'".formatted(literal(partnerNumber)),
        x -> x.get(0)
    );
  }

  @Override
  public List<String> apply(JCoDestination destination) {
    return query.streamFrom(destination)
        .distinct()
        .sorted()
        .toList();
  }

  private static String literal(String value) {
    // Doubles single quotes so the partner number stays inside the quoted filter.
    return String.valueOf(value).replace("'", "''");
  }

}
