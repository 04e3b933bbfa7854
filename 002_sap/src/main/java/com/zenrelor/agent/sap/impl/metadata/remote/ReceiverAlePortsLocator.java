/*
 * Finds the ports whose destination is in the allowed set, reading all EDIPOA rows and filtering
 * locally, and fails when none match.
 */
package com.zenrelor.agent.sap.impl.metadata.remote;

import com.sap.conn.jco.JCoDestination;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

final class ReceiverAlePortsLocator implements Locator<Set<AlePort>> {

  private static final List<String> FIELDS = List.of("PORT", "LOGDES");

  private final Set<String> allowedDestinations;
  private final RemoteTableQuery<Row> query;

  ReceiverAlePortsLocator(Set<String> allowedDestinations) {
    this.allowedDestinations = allowedDestinations;
    query = new RemoteTableQuery<>(
        "EDIPOA",
        FIELDS,
        x -> new Row(x.get(0), x.get(1))
    );
  }

  @Override
  public Set<AlePort> apply(JCoDestination destination) {
    // Each matching port is wrapped in AlePort, so a blank PORT value fails its check; the set
    // drops repeated ports.
    var allPorts = query.streamFrom(destination)
        .filter(x -> allowedDestinations.contains(x.destinationName()))
        .map(x -> new AlePort(x.port()))
        .collect(Collectors.toUnmodifiableSet());
    // An empty result is treated as a configuration error and throws, so callers always receive at
    // least one port.
    if (allPorts.isEmpty()) {
      var msg = "Unable to find ALE Ports for destinations %s. This disables IDocs sending and receiving. Check WE21 for details.".formatted(
          allowedDestinations);
      throw new IllegalStateException(msg);
    }
    return allPorts;
  }

  private record Row(
      String port, // EDIPOA-PORT
      String destinationName // EDIPOA-LOGDES
  ) {

  }

}
