/*
 * Immutable table field description: name, type and detail text.
 */
package com.zenrelor.agent.sap.api;

public record RfcTableField(String name, String type, String detail) {
}
