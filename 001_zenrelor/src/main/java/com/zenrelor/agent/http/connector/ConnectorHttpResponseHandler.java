/*
 * Callbacks for a connector response: status and headers, each body chunk, then completion or
 * failure.
 */
package com.zenrelor.agent.http.connector;

import java.nio.ByteBuffer;

import org.springframework.http.HttpHeaders;

/**
 * Response handler for the request
 */
public interface ConnectorHttpResponseHandler {
    void onHead(int statusCode, String reason, HttpHeaders headers);

    void onBodyPart(ByteBuffer buffer);

    void completed();

    void failed(Throwable cause);
}
