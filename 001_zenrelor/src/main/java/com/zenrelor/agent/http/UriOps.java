/*
 * Static helper with no instances that turns an absolute URI into the path-and-query form used as
 * an HTTP request target.
 */
package com.zenrelor.agent.http;

import java.net.URI;

/**
 * Helpers for request URIs.
 */
public final class UriOps {
    private UriOps() {
    }

    /**
     * Returns the request target of an absolute URI: its raw path ("/" when empty) and raw query,
     * still encoded. The fragment is dropped, since it is never sent.
     */
    public static String buildRelativeUri(URI uri) {
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        return uri.getRawQuery() == null ? path : path + '?' + uri.getRawQuery();
    }
}
