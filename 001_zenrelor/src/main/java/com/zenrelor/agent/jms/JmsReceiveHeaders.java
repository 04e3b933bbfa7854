/*
 * Immutable record of the standard headers read from a received JMS message, which Jackson writes
 * with snake_case names such as delivery_time.
 */
package com.zenrelor.agent.jms;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

/**
 * destination and replyto hold destinations already flattened into string key/value maps.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record JmsReceiveHeaders(
		String id, 
		String mode, 
		long timestamp, 
		long deliveryTime, 
		long expiration,
		int priority, 
		String correlation,
		Map<String, String> destination,
		Map<String, String> replyto,
		boolean redelivered,
		String type) {};
