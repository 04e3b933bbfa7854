package com.zenrelor.agent.sap;

/**
 * A remote function module's name with its short text, as the RFC list returns it.
 */
public record NameDescription(String name, String description) {
}
