/*
 * Servlet filter that swaps the thread's context class loader for the extension loader while the
 * rest of the chain runs, then restores the loader the thread had before.
 */
package com.zenrelor.agent.http;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

/**
 * Serves each request with the extension class loader as the thread's context class loader, so
 * drivers and providers from lib_ext and server.classpath are found by name.
 */
public class ExtensionClassLoaderFilter implements Filter {

	private final ClassLoader extensionClassLoader;

	public ExtensionClassLoaderFilter(ClassLoader extensionClassLoader) {
		this.extensionClassLoader = extensionClassLoader;
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		Thread thread = Thread.currentThread();
		// Saved before the swap so the finally block puts back the container's loader, even when
		// the chain throws. Without it, the thread would keep the extension loader for later work.
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(extensionClassLoader);
		try {
			filterChain.doFilter(servletRequest, servletResponse);
		} finally {
			thread.setContextClassLoader(previous);
		}
	}
}
