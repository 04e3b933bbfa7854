/*
 * Registry of in-flight agent requests keyed by RequestId, with state queries and a
 * stop-then-await shutdown sequence.
 */
package com.zenrelor.agent.net;

public interface RequestLookupTable {

    boolean isActive();

    boolean isStopped();

    boolean isProcessing(RequestId requestId);

    int getActiveRequestCount();

    void terminateAllRequests();

    void register(AgentRequest request);

    AgentRequest find(RequestId requestId);

    void stop();

    void awaitTermination();

}
