/*
 * Collects the distinct message types sent by listed logical-system senders, reading EDP21 rows
 * with sender type LS and keeping those whose sender number is in srcProfiles.
 */
package com.zenrelor.agent.sap.impl.metadata.remote;

import com.sap.conn.jco.JCoDestination;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class InboundMessageTypesLocator implements Locator<Set<String>> {

  private static final List<String> FIELDS = List.of("SNDPRN", "MESTYP");

  private final Set<String> srcProfiles;
  private final RemoteTableQuery<Row> query;

  public InboundMessageTypesLocator(Set<String> srcProfiles) {
    this.srcProfiles = srcProfiles;
    query = new RemoteTableQuery<>(
        "EDP21",
        FIELDS,
        "SNDPRT eq 'LS'",
        x -> new Row(x.get(0), x.get(1))
    );
  }

  @Override
  public Set<String> apply(JCoDestination destination) {
    // Profile filtering happens locally after all LS rows are fetched; an empty srcProfiles yields
    // an empty set.
    return query.streamFrom(destination)
        .filter(x -> srcProfiles.contains(x.senderPartnerNumber()))
        .map(Row::messageType)
        .collect(Collectors.toUnmodifiableSet());
  }

  private record Row(
      String senderPartnerNumber,
      String messageType
  ) {

  }

}
