package com.zenrelor.agent.http;

import java.util.Map;
import java.util.Objects;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Static helpers that build JSON responses with an explicit status.
 */
final class Responses
{
	private Responses() {}

	static <T> ResponseEntity<T> json(HttpStatus status, T body) {
		return ResponseEntity.status(status)
				.contentType(MediaType.APPLICATION_JSON)
				.body(body);
	}

	/**
	 * The body is {"success": false, "error": message}; a null message is sent as "", because
	 * Map.of rejects null values.
	 */
	static ResponseEntity<Map<String,Object>> jsonErr(HttpStatus status, String message) {
		return json(status, Map.of("success", false, "error", Objects.toString(message, "")));
	}

	/**
	 * The payload must not be null, for the same reason.
	 */
	static ResponseEntity<Map<String,Object>> success(Object payload) {
		return json(HttpStatus.OK, Map.of("success", true, "payload", payload));
	}
}
