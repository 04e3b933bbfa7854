/*
 * Turns a received JMS message and its already extracted body into a record of headers and
 * properties, shaped for sending as a webhook body. create reads each standard header, turns the
 * delivery mode and destinations into a string and small maps, and copies every message property.
 * Any header or property that cannot be read makes the whole conversion throw.
 */
package com.zenrelor.agent.jms;

import jakarta.jms.DeliveryMode;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageFormatException;
import jakarta.jms.Queue;
import jakarta.jms.Topic;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;

record JmsWebhookPayload(
  Object payload,
  String id,
  String type,
  String mode,
  Map<String, String> destination,
  Map<String, String> replyto,
  int priority,
  String correlation,
  long timestamp,
  long expiration,
  Map<String, Object> properties
) {
  @Override
  public String toString() {
    // Only id and type are printed, which keeps the body and properties out of log output.
    return "JmsMessageContent(id=%s,type=%s)".formatted(id, type);
  }

  static JmsWebhookPayload create(JmsSubscription subscription, Message message, String type, Object payload) throws JMSException {
    return new JmsWebhookPayload(
      payload,
      determineMessageId(message.getJMSMessageID()),
      type,
      decodeDeliveryMode(message.getJMSDeliveryMode()),
      destinationAsMap(message.getJMSDestination(), subscription.destination(), subscription.destinationType()),
      destinationAsMap(message.getJMSReplyTo()),
      message.getJMSPriority(),
      message.getJMSCorrelationID(),
      message.getJMSTimestamp(),
      message.getJMSExpiration(),
      propertiesAsMap(message));
  }

  private static String decodeDeliveryMode(int deliveryModeCode) throws JMSException {
    return switch (deliveryModeCode) {
      case DeliveryMode.NON_PERSISTENT -> "NON_PERSISTENT";
      case DeliveryMode.PERSISTENT -> "PERSISTENT";
      // Any code other than the two JMS constants is rejected rather than mapped to a default.
      default -> throw new MessageFormatException("Unknown JMS delivery mode code: " + deliveryModeCode);
    };
  }

  private static String determineMessageId(String messageId) {
    // A blank id gets a random UUID. Otherwise every "ID:" occurrence is removed, so "ID:abc-42"
    // becomes "abc-42".
    return StringUtils.hasText(messageId)
      ? messageId.replace("ID:", "")
      : UUID.randomUUID().toString();
  }

  private static Map<String, String> destinationAsMap(Destination destination, String source, JmsDestinationType sourceType) throws JMSException {
    if (destination instanceof Queue queue) {
      return Map.of("type", "queue", "queue", queue.getQueueName());
    } else if (destination instanceof Topic topic) {
      return Map.of("type", "topic", "topic", topic.getTopicName());
    } else if (destination == null) {
      // The reply-to call passes no source, so a message without reply-to yields null rather than
      // a map.
      if (source == null) {
        return null;
      } else {
        // A null or TOPIC subscription type produces a topic map, for example {type=topic,
        // topic=orders}.
        String type = sourceType == JmsDestinationType.QUEUE ? "queue" : "topic";
        return Map.of("type", type, type, source);
      }
    } else {
      throw new MessageFormatException("Unknown JMS destination type: [%s, %s]".formatted(destination.getClass().getName(), destination));
    }
  }

  private static Map<String, String> destinationAsMap(Destination destination) throws JMSException {
    return destinationAsMap(destination, null, null);
  }

  private static Map<String, Object> propertiesAsMap(Message message) throws JMSException {
    Enumeration<String> propertyNames = message.getPropertyNames();
    Function<String, Object> getPropertyByKey = key -> {
      try {
        return message.getObjectProperty(key);
      } catch (JMSException ex) {
        // The lambda cannot throw the checked JMSException, so it is wrapped in
        // IllegalStateException.
        throw new IllegalStateException(ex);
      }
    };
    // Collectors.toMap throws on a duplicate name or a null property value.
    return Collections.list(propertyNames).stream().collect(Collectors.toMap(Function.identity(), getPropertyByKey));
  }
}
