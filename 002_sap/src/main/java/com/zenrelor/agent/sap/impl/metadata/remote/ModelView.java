/*
 * Holds one routing row: model, sender system, message type and receiver system.
 */
package com.zenrelor.agent.sap.impl.metadata.remote;

public record ModelView(
    String customerModel,
    String senderSystem,
    String msgType,
    String receiverSystem
) {

}
