/*
 * Resolves which partners receive which types for a program id, and builds a receiver definition
 * for a client.
 */
package com.zenrelor.agent.sap.impl.metadata.remote;

import com.sap.conn.jco.JCoDestination;
import com.zenrelor.agent.sap.impl.doc.TypeIdentity;
import com.zenrelor.agent.sap.impl.metadata.MetadataSourceMessageTypes;

import java.util.Map;
import java.util.Set;

public record ReceiverDetails(Map<Partner, Set<TypeIdentity>> partnerToTypes) {

  public static ReceiverDetails determineFrom(JCoDestination destination, String programId) {
    // Each step feeds the next: destinations select ports, and ports select partner profiles; each
    // locator throws on an empty result, so a returned map is non-empty.
    var outboundDestinations = new ReceiverDestinationsLocator(programId).apply(destination);
    var ports = new ReceiverAlePortsLocator(outboundDestinations).apply(destination);
    var receiverToTypes = new ReceiverMessageTypesLocator(ports).apply(destination);
    return new ReceiverDetails(receiverToTypes);
  }

  public static ReceiverDef receiverForClient(JCoDestination destination, String clientNumber) {
    // The port name is SAP followed by the system name read from the destination.
    var receiverPort = "SAP" + MetadataSourceMessageTypes.pullSystemName(destination);
    var receiverNumber = new ReceiverPartnerNumberLocator(clientNumber).apply(destination);
    return new ReceiverDef(receiverNumber, receiverPort, clientNumber);
  }

}
