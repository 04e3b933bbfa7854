package com.zenrelor.agent.kafka;

/**
 * This exception is thrown when Schema registry is not configured but required.
 */
public class SchemaRegistryNotConfigured extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it; only a message is kept, no cause.
     */
    public SchemaRegistryNotConfigured(String message) {
        super(message);
    }
}
