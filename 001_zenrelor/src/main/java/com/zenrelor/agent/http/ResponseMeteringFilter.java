/*
 * Wraps the rest of the filter chain with a Timing started just before the call, then logs the
 * elapsed time together with the request URI from a finally block, so the time is logged even when
 * the chain throws.
 */
package com.zenrelor.agent.http;

import com.zenrelor.agent.doctor.Timing;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the time each request spends in the rest of the filter chain, at trace level, on the
 * com.zenrelor.PERF logger.
 */
public class ResponseMeteringFilter implements Filter {

	private static final Logger LOG = LoggerFactory.getLogger("com.zenrelor.PERF");
	
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		Timing t = new Timing();
		try {
			filterChain.doFilter(servletRequest, servletResponse);
		} finally {
			// Checking the level first skips the cast and the URI lookup whenever trace logging is
			// off.
			if(LOG.isTraceEnabled()) {
				HttpServletRequest request = (HttpServletRequest) servletRequest;
				LOG.trace("RESPONSE [{}] took {} sec.", request.getRequestURI(), t.elapsed());
			}
		}
	}

	@Override
	public void destroy() {
	}

}
