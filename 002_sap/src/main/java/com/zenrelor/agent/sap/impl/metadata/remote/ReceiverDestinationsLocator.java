/*
 * Finds the names of type T RFC destinations whose options register the given program id, failing
 * when none exist.
 */
package com.zenrelor.agent.sap.impl.metadata.remote;

import com.sap.conn.jco.JCoDestination;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

final class ReceiverDestinationsLocator implements Locator<Set<String>> {

  private static final List<String> FIELDS = List.of(
      "RFCDEST", // RFC Destination
      "RFCOPTIONS" // RFC Options
  );

  private final RemoteTableQuery<Row> query;
  private final String programId;

  ReceiverDestinationsLocator(String programId) {
    this.programId = programId;
    // The pattern requires N=<id> followed by a comma: for programId ABC it is '%N=ABC,%', so
    // options holding N=ABCD, do not match.
    query = new RemoteTableQuery<>(
        "RFCDES",
        FIELDS,
        "RFCTYPE eq 'T' and RFCOPTIONS like '%N=" + literal(programId) + ",%'",
        x -> new Row(x.get(0), x.get(1))
    );
  }

  @Override
  public Set<String> apply(JCoDestination destination) {
    var names = query.streamFrom(destination)
        .map(Row::destinationName)
        .collect(Collectors.toUnmodifiableSet());
    // No match throws, so a returned set is never empty.
    if (names.isEmpty()) {
      var msg = "Unable to find RFC Destinations for ProgramId='%s'. Check SM59 for details."
          .formatted(programId);
      throw new IllegalStateException(msg);
    }
    return names;
  }

  private static String literal(String value) {
    // Doubles single quotes so the id stays inside the quoted pattern.
    return String.valueOf(value).replace("'", "''");
  }

  private record Row(
      String destinationName,
      String rfcOptions
  ) {

  }

}
