/*
 * Sending side of a connector request: start with the method, URI and headers, write body buffers,
 * then complete or cancel, and release frees any connection.
 */
package com.zenrelor.agent.http.connector;

import java.net.URI;
import java.nio.ByteBuffer;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Sending request
 */
public interface ConnectorHttpRequestHandler {
    void start(HttpMethod method, URI uri, HttpHeaders headers);

    void write(ByteBuffer bb);

    void complete();

    void cancel();

    /**
     * Disposes connection (if any)
     */
    void release();
}
