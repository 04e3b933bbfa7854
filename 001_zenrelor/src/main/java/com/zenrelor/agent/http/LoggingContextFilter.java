/*
 * Servlet filter that runs the rest of the chain inside a DiagnosticContext built from two request
 * headers, so logging during the request carries them. Checked exceptions from the context's call
 * are passed on unchanged when the filter may declare them; any other checked exception is wrapped
 * in ServletException.
 */
package com.zenrelor.agent.http;

import com.zenrelor.agent.DiagnosticContext;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

/**
 * Puts the request id hash and context that the websocket handler adds to a connector request
 * into the logging MDC while the request is served.
 */
public class LoggingContextFilter implements Filter {

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		try {
			// Either header may be absent, in which case getHeader passes null to init.
			DiagnosticContext.init(request.getHeader("X-Zenrelor-Request-Id-Hash"), request.getHeader("X-Zenrelor-Context"))
					.call(() -> {
						filterChain.doFilter(servletRequest, servletResponse);
						return null;
					});
		} catch (IOException | ServletException | RuntimeException e) {
			// Rethrown as-is, so callers see the chain's own exception rather than a wrapper.
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
}
