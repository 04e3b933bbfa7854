/*
 * Immutable pair of a BAPI name and its detail text.
 */
package com.zenrelor.agent.sap.api;

public record BapiFunction(String name, String detail) {
}
