package com.zenrelor.agent.http.connector;

/**
 * HTTP client request factory
 */
public interface ConnectorHttpClient {
    /**
     * The returned request handler sends the request. Response events go to responseHandler.
     */
    ConnectorHttpRequestHandler createRequest(ConnectorHttpResponseHandler responseHandler);

    /**
     * Returns name of client
     */
    String nameForLogging();
}
