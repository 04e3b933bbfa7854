/*
 * Reads all EDP13 rows, keeps those whose receiver port is in allowedPorts, and groups the
 * resulting type identities into a set per partner, failing when no row matches.
 */
package com.zenrelor.agent.sap.impl.metadata.remote;

import com.sap.conn.jco.JCoDestination;
import com.zenrelor.agent.sap.impl.doc.TypeIdentity;
import com.zenrelor.agent.sap.impl.util.CollectionUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

final class ReceiverMessageTypesLocator implements Locator<Map<Partner, Set<TypeIdentity>>> {

  private static final List<String> FIELDS = List.of(
      "RCVPRN", //  Receiver
      "RCVPRT", // Receiver type (PartnerType)
      "MESTYP", // Message type
      "RCVPOR", // AlePort of the target system
      "IDOCTYP", // Target IDoc type
      "CIMTYP"
  );

  private final Set<AlePort> allowedPorts;
  private final RemoteTableQuery<ReceiverMessageType> query;

  ReceiverMessageTypesLocator(Set<AlePort> allowedPorts) {
    this.allowedPorts = allowedPorts;
    // Indices do not follow record order: 0, 1 and 3 build the Partner, while 2, 4 and 5 (MESTYP,
    // IDOCTYP, CIMTYP) build the TypeIdentity.
    query = new RemoteTableQuery<>(
        "EDP13",
        FIELDS,
        x -> new ReceiverMessageType(
            new Partner(x.get(0), x.get(1), new AlePort(x.get(3))),
            TypeIdentity.create(x.get(2), x.get(4), x.get(5))
        )
    );
  }

  @Override
  public Map<Partner, Set<TypeIdentity>> apply(JCoDestination destination) {
    // Every row builds an AlePort before filtering, so the port check also runs on rows outside
    // allowedPorts; records compare by value, so equal port names match.
    var partnerToTypes = query.streamFrom(destination)
        .filter(x -> allowedPorts.contains(x.receiver().port()))
        .collect(CollectionUtil.groupToSets(ReceiverMessageType::receiver,
            ReceiverMessageType::typeIdentity));
    // An empty map throws, so callers always receive at least one partner.
    if (partnerToTypes.isEmpty()) {
      var msg = "Unable to find Partner Profiles for ALE Ports %s. Check WE20 for details."
          .formatted(allowedPorts);
      throw new IllegalStateException(msg);
    }
    return partnerToTypes;
  }

  private record ReceiverMessageType(
      Partner receiver,
      TypeIdentity typeIdentity
  ) {

  }

}
