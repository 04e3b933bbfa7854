package com.zenrelor.agent.sap;

/**
 * Callback passed to subscribe method of SAPAdapter.
 */
public interface DocListener {

    /**
     * SAPAdapter's implementation of subscribe will call this method when
     * an IDoc has been received.
     * @param document the received document
     */
    void onDocReceived(Object document);
}
