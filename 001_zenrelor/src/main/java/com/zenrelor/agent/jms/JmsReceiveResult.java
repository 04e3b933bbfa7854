/*
 * Builds a JSON-ready snapshot of a received JMS message. The caller supplies a payload it has
 * already extracted and its type label. convert reads the message's JMS headers into a
 * JmsReceiveHeaders and hands delivery-mode decoding, destination flattening and property copying
 * to JmsMessageUtils.
 */
package com.zenrelor.agent.jms;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record JmsReceiveResult(String type, Object payload, JmsReceiveHeaders headers, Map<String, Object> properties) {
	private static final Logger LOG = LoggerFactory.getLogger(JmsReceiveResult.class);

	/**
	 * Any JMSException from the other header getters reaches the caller; only the delivery time is
	 * guarded.
	 */
	public static JmsReceiveResult convert(Message message, String type, Object payload) throws JMSException {
		// Reading the delivery time may fail; fall back to 0 in that case
		long deliveryTime = 0;
		try {
			deliveryTime = message.getJMSDeliveryTime();
		} catch (Exception e) {
			LOG.debug("Skip JMSDeliveryTime because of an error: {}", e.toString());
		}

		// Arguments must follow the JmsReceiveHeaders component order, because the record has only
		// its canonical constructor.
		return new JmsReceiveResult(
				type,
				payload,
				new JmsReceiveHeaders(
						message.getJMSMessageID(),
						JmsMessageUtils.decodeDeliveryMode(message.getJMSDeliveryMode()),
						message.getJMSTimestamp(),
						deliveryTime,
						message.getJMSExpiration(),
						message.getJMSPriority(),
						message.getJMSCorrelationID(),
						JmsMessageUtils.destinationAsMap(message.getJMSDestination(),
						    null, null),
						JmsMessageUtils.destinationAsMap(message.getJMSReplyTo(),
						    null, null),
						message.getJMSRedelivered(),
						message.getJMSType()),
				JmsMessageUtils.propertiesAsMap(message));
	}
}
