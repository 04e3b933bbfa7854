/*
 * Lists the distinct sender partner numbers in EDP21 for one partner type, sorted in natural
 * string order.
 */
package com.zenrelor.agent.sap.impl.metadata.remote;

import com.sap.conn.jco.JCoDestination;

import java.util.List;

public final class PartnerNumbersLocator implements Locator<List<String>> {

  private final RemoteTableQuery<String> query;

  public PartnerNumbersLocator(String partnerType) {
    query = new RemoteTableQuery<>(
        "EDP21",
        List.of("SNDPRN"),
        "SNDPRT eq '%s'".formatted(literal(partnerType)),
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
    // Doubles single quotes so the type stays inside its quoted literal; null becomes the text
    // null.
    return String.valueOf(value).replace("'", "''");
  }

}
