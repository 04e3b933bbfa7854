/*
 * Holds the header values a sender may set on an outgoing JMS message, deserialized by Jackson
 * from snake_case JSON. A @JsonCreator constructor takes the delivery mode as a name and converts
 * it through parseMode to the numeric DeliveryMode code that the canonical record stores. Boxed
 * component types let any header be absent as null.
 */
package com.zenrelor.agent.jms;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.jms.DeliveryMode;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record JmsSendHeaders(
		Integer mode, // DeliveryMode of {PERSISTENT: 2, NON_PERSISTENT: 1}
		Integer priority,
		Long timeToLive,
		String correlation,
		ReplyTo replyto,
		String type,
		Long deliveryDelay
) {
	/**
	 * Jackson uses this constructor, so JSON "mode" must be a string. The explicit JsonProperty
	 * names repeat the snake_case mapping for each parameter.
	 */
	@JsonCreator
	public JmsSendHeaders(
			@JsonProperty("mode") String mode,
			@JsonProperty("priority") Integer priority,
			@JsonProperty("time_to_live") Long timeToLive,
			@JsonProperty("correlation") String correlation,
			@JsonProperty("replyto") ReplyTo replyto,
			@JsonProperty("type") String type,
			@JsonProperty("delivery_delay") Long deliveryDelay
	) {
		this(parseMode(mode), priority, timeToLive, correlation, replyto, type, deliveryDelay);
	}

	/**
	 * Converts a delivery mode name to its JMS code.
	 */
	public static Integer parseMode(String mode) {
		// case null maps an absent mode to null instead of throwing NullPointerException.
		// "PERSISTENT" yields 2 and "NON_PERSISTENT" yields 1, and matching is case-sensitive, so
		// "persistent" throws.
		Integer code = switch (mode) {
			case null -> null;
			case "PERSISTENT" -> DeliveryMode.PERSISTENT;
			case "NON_PERSISTENT" -> DeliveryMode.NON_PERSISTENT;
			default -> throw new IllegalArgumentException("Unknown value for mode: " + mode);
		};
		return code;
	}

	public record ReplyTo(JmsDestinationType type, String name) {
	}
}
