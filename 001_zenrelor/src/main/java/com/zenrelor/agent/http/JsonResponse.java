/*
 * Writes one servlet response's JSON through a Jackson generator. The UTF-8 bytes go either into
 * an in-memory buffer or straight to the servlet output stream. Callers write through json() and
 * may call reset() to start over. They must end with close(), which finishes the generator and,
 * for a buffered response, sends the buffer with its length.
 */
package com.zenrelor.agent.http;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

/**
 * A JSON body under construction. reset() drops what was written so far, so an error object can
 * replace partial output: a buffered response always allows it, a streamed one only while the
 * servlet response is not yet committed (else the servlet container refuses the reset).
 */
public class JsonResponse implements Closeable {
    private final JsonFactory jsonFactory;
    private final HttpServletResponse response;
    private final boolean buffered;
    /**
     * Set only in buffered mode; each open() replaces it, so a reset drops the earlier bytes with
     * the old buffer.
     */
    private ByteArrayOutputStream buffer;
    private JsonGenerator json;

    JsonResponse(JsonFactory jsonFactory, HttpServletResponse response, boolean buffered) throws IOException {
        this.jsonFactory = jsonFactory;
        this.response = response;
        this.buffered = buffered;
        response.setCharacterEncoding("utf-8");
        response.setContentType("application/json");
        open();
    }

    /**
     * Called from the constructor and from reset(). The previous generator is abandoned without
     * being closed, so nothing it still holds reaches any output.
     */
    private void open() throws IOException {
        if (buffered) {
            buffer = new ByteArrayOutputStream();
            json = jsonFactory.createGenerator(buffer, JsonEncoding.UTF8);
        } else {
            json = jsonFactory.createGenerator(response.getOutputStream(), JsonEncoding.UTF8);
        }
    }

    public JsonGenerator json() {
        return json;
    }

    /**
     * Discards the output written so far and starts a new generator. The generator's own pending
     * bytes are dropped with it.
     */
    public void reset() throws IOException {
        if (!buffered) {
            response.resetBuffer();
        }
        open();
    }

    @Override
    public void close() throws IOException {
        // Closing the generator flushes its remaining bytes into the buffer or output stream, so
        // this must come before the buffer size is read.
        json.close();
        if (buffered) {
            // Only buffered mode knows the exact length. It is set before the write, since writing
            // may commit the headers.
            response.setContentLength(buffer.size());
            response.getOutputStream().write(buffer.toByteArray());
        }
    }
}
