/*
 * Immutable IDoc partner type code with its description text.
 */
package com.zenrelor.agent.sap.api;

public record DocPartnerType(String typeCode, String description) {
}
