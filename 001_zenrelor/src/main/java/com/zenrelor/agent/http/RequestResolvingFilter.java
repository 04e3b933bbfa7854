/*
 * Reads an encoded request id from the X-Zenrelor-Request-Id-Encoded header, decodes it and looks
 * up the matching AgentRequest in the lookup table. It stores the result as a request attribute
 * before passing the request down the chain, so later handlers can read it under
 * ZENRELOR_CURRENT_REQUEST_ID.
 */
package com.zenrelor.agent.http;

import com.zenrelor.agent.net.AgentRequest;
import com.zenrelor.agent.net.RequestId;
import com.zenrelor.agent.net.RequestLookupTable;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.util.Objects;

import org.springframework.util.StringUtils;

public class RequestResolvingFilter implements Filter {

	/**
	 * The value stored under this key is the resolved AgentRequest, not the decoded id itself.
	 */
	public static final String ZENRELOR_CURRENT_REQUEST_ID = "ZENRELOR_CURRENT_REQUEST_ID";
	
	@NotNull
	private final RequestLookupTable requestLookupTable;
	
	
	public RequestResolvingFilter(RequestLookupTable requestLookupTable) {
		this.requestLookupTable = Objects.requireNonNull(requestLookupTable);
	}

	
	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		String requestIdHeader = ((HttpServletRequest)servletRequest).getHeader("X-Zenrelor-Request-Id-Encoded");
		RequestId requestIdDecoded = StringUtils.hasLength(requestIdHeader) ? RequestId.decode(requestIdHeader) : null;
		AgentRequest request = null;
		if(requestIdDecoded != null) {
			request = requestLookupTable.find(requestIdDecoded);
		}
		// The attribute is set even when the header is missing or empty, or nothing matched, so
		// readers of it must expect null.
		servletRequest.setAttribute(ZENRELOR_CURRENT_REQUEST_ID, request);
		filterChain.doFilter(servletRequest, servletResponse);
	}

}
