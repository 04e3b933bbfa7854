/*
 * Static helpers turn a JMS message and its headers into plain strings and maps: a message kind
 * label, a delivery mode name, a destination description and a property map. The helpers share no
 * state and are independent of one another. Failures surface as JMSException or its
 * MessageFormatException subclass, except a failed property lookup, which becomes
 * IllegalStateException.
 */
package com.zenrelor.agent.jms;

import jakarta.jms.BytesMessage;
import jakarta.jms.DeliveryMode;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageFormatException;
import jakarta.jms.Queue;
import jakarta.jms.TextMessage;
import jakarta.jms.Topic;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class JmsMessageUtils {

    /**
     * Picks the label from the message's runtime subtype, checking the cases in order. Any other
     * message kind falls to the default case and throws.
     */
    public static String determineMessageType(final Message message, final long maxByteMessageSize)
            throws JMSException {
        String messageType;
        switch (message) {
            case TextMessage ignored -> messageType = "text";
            case MapMessage ignored -> messageType = "map";
            case BytesMessage bytesMessage -> {
                long length = bytesMessage.getBodyLength();
                // The comparison is strict, so a body exactly at the limit passes. For example, a
                // 2048-byte body with a limit of 1024 throws.
                if (length > maxByteMessageSize) {
                    throw new JMSException("The message is too large: %s bytes".formatted(length));
                }
                messageType = "binary";
            }
            default ->
                    throw new JMSException("Message type %s is not supported".formatted(message.getClass()));
        }
        return messageType;
    }

    /**
     * Any code other than the two DeliveryMode constants throws MessageFormatException.
     */
    public static String decodeDeliveryMode(final int deliveryModeCode) throws JMSException{
        String deliveryMode;
        switch (deliveryModeCode) {
            case DeliveryMode.NON_PERSISTENT -> deliveryMode = "NON_PERSISTENT";
            case DeliveryMode.PERSISTENT -> deliveryMode = "PERSISTENT";
            default -> throw new MessageFormatException("Unknown JMS delivery mode code: " + deliveryModeCode);
        }
        return deliveryMode;
    }

    public static Map<String, String> destinationAsMap(final Destination destination,
                                                       final String source, final JmsDestinationType sourceType)
            throws JMSException {
        Map<String, String> map;
        switch (destination) {
            // A null destination falls back to the source name. It returns null only when the
            // source is null too. Any sourceType other than QUEUE, null included, is labelled
            // "topic".
            case null -> {
                if (source == null) {
                    map = null;
                } else {
                    String type = sourceType == JmsDestinationType.QUEUE ? "queue" : "topic";
                    // The type label doubles as the second key, so source "orders" with QUEUE
                    // gives {type=queue, queue=orders}.
                    map = Map.of("type", type, type, source);
                }
            }
            case Queue queue -> map = Map.of("type", "queue", "queue", queue.getQueueName());
            case Topic topic -> map = Map.of("type", "topic", "topic", topic.getTopicName());
            default -> throw new MessageFormatException("Unknown JMS destination type: [%s, %s]"
                    .formatted(destination.getClass().getName(), destination));
        }
        return map;
    }

    /**
     * Without a fallback source, a null destination yields null.
     */
    public static Map<String, String> destinationAsMap(final Destination destination) throws JMSException {
        return destinationAsMap(destination, null, null);
    }

    public static Map<String, Object> propertiesAsMap(final Message message) throws JMSException {
        @SuppressWarnings("unchecked")
        final Enumeration<String> propertyNames = message.getPropertyNames();
        // wraps the checked JMSException so the lookup can be used inside the stream
        final Function<String, Object> getPropertyByKey = key -> {
            try {
                return message.getObjectProperty(key);
            } catch (JMSException ex) {
                throw new IllegalStateException(ex);
            }
        };
        // The three-argument collect into a HashMap accepts null property values, which
        // Collectors.toMap would reject. The combiner runs only for parallel streams.
        return Collections.list(propertyNames).stream()
                .collect(HashMap::new, (m, k) -> m.put(k, getPropertyByKey.apply(k)), Map::putAll);
    }

}
