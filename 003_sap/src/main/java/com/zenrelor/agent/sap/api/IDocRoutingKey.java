/*
 * Immutable combination of message, document and CIM types with partner.
 */
package com.zenrelor.agent.sap.api;

public record IDocRoutingKey(String msgType, String docType, String cimType, String partnerType, String partnerNumber) {
}
