/*
 * Serves one GET endpoint that pulls a single message from a JMS destination through a connection
 * profile picked by the URL path segment, and returns it as JSON. The destination type and timeout
 * are checked before the receive. A local exception handler turns runtime and JMS failures from
 * this controller into a JSON error reply.
 */
package com.zenrelor.agent.http;

import com.zenrelor.agent.config.ServiceProfileFactory;
import com.zenrelor.agent.jms.JmsConnectionProfile;
import com.zenrelor.agent.jms.JmsDestinationType;
import com.zenrelor.agent.jms.JmsReceiveResult;

import jakarta.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path="/jms/{profile}", produces=MediaType.APPLICATION_JSON_VALUE)
public class JmsController {
	private static final Logger LOG = LoggerFactory.getLogger(JmsController.class);

	/**
	 * Upper bound for the requested wait, so a single HTTP request cannot hold a broker consumer
	 * open indefinitely.
	 */
	private static final int MAX_RECEIVE_TIMEOUT_MS = 30_000;

	private final ServiceProfileFactory<JmsConnectionProfile> profiles;

	public JmsController(ServiceProfileFactory<JmsConnectionProfile> profiles) {
		Assert.notNull(profiles, "ServerConfig not injected");
		this.profiles = profiles;
	}

	@GetMapping(path="/receive")
	public Response receive(@PathVariable("profile") String profileName,
			@RequestParam("destination") String destination,
			@RequestParam("destinationType") String destinationType,
			@RequestParam(name="timeout", defaultValue="0") long timeout,
			@RequestParam(name="selector", required=false) String selector) throws JMSException {
		// The profile and destination type are resolved before the timeout check, so any failure
		// they raise is reported ahead of a bad timeout.
		JmsConnectionProfile profile = profiles.profile(profileName);
		JmsDestinationType destType = JmsDestinationType.fromName(destinationType);
		// Accepts 0 through 30000 inclusive: 30000 passes, 30001 or -1 is rejected before any
		// broker call, and the exception reaches the handler below.
		if (timeout < 0 || timeout > MAX_RECEIVE_TIMEOUT_MS) {
			throw new RuntimeException("Timeout must be between 0 and "+MAX_RECEIVE_TIMEOUT_MS+" inclusive");
		}
		JmsReceiveResult message = profile.receive(destType, destination, timeout, selector);
		// Success is always true here, because failures leave through the exception handler
		// instead.
		return new Response(true, message);
	}

	@ExceptionHandler({RuntimeException.class, JMSException.class})
	ResponseEntity<?> handleException(Exception e) {
		LOG.error("Error processing JMS request", e);
		// Errors are sent with HTTP 200, so clients must read the body rather than the status to
		// detect failure.
		return Responses.jsonErr(HttpStatus.OK, e.getMessage());
	}

	/**
	 * DTO, which represents a plain response
	 */
	public static record Response(boolean success, JmsReceiveResult message) {
	}
}
