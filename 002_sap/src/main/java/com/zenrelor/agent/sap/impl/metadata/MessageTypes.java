/*
 * Holds the inbound message type names with the ports and partner numbers used for sending.
 */
package com.zenrelor.agent.sap.impl.metadata;

import java.util.Set;

public record MessageTypes(Set<String> inbound, String senderPort, String receiverPort, String senderPartnerNum,
                           String receiverPartnerNum) {

}
