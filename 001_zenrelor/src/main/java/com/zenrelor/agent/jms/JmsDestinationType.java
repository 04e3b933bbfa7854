/*
 * Picks queue or topic as the JMS destination kind, and is read from JSON through fromName.
 */
package com.zenrelor.agent.jms;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum JmsDestinationType {
    QUEUE, TOPIC;

    @JsonCreator
    public static JmsDestinationType fromName(String name) {
        if ("topic".equals(name)) {
            return JmsDestinationType.TOPIC;
        }

        if (name == null || "queue".equals(name)) {
            return JmsDestinationType.QUEUE;
        }

        throw new IllegalArgumentException("Unknown value for destination: " + name);
    }
}
