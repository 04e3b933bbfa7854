/*
 * Holds the receiver partner number, its port name and the client number.
 */
package com.zenrelor.agent.sap.impl.metadata.remote;

public record ReceiverDef(
    String receiverNumber,
    String receiverPort,
    String clientNumber
) {

}
