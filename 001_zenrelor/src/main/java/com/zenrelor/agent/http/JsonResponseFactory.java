/*
 * Holds one shared Jackson JsonFactory and the buffered-or-streamed choice for all requests. It
 * hands each servlet response its own new JsonResponse, which alone writes that response.
 */
package com.zenrelor.agent.http;

import com.fasterxml.jackson.core.JsonFactory;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Creates the JSON writer of one servlet response. Buffered responses are written to the client
 * only on close, with a Content-Length; streamed responses go straight to the servlet output.
 */
public class JsonResponseFactory {
    private final JsonFactory jsonFactory = new JsonFactory();
    private final boolean buffered;

    public JsonResponseFactory(boolean buffered) {
        this.buffered = buffered;
    }

    /**
     * The JsonResponse constructor sets the content type and encoding and opens the generator, so
     * this must be called before any body is written.
     */
    public JsonResponse create(HttpServletResponse response) throws IOException {
        return new JsonResponse(jsonFactory, response, buffered);
    }
}
