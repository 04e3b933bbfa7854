/*
 * Marker user event that makes AgentWebSocketHandler send a close frame and disconnect.
 */
package com.zenrelor.agent.net;

class AgentWebSocketBye {
    static final AgentWebSocketBye INSTANCE = new AgentWebSocketBye();

    private AgentWebSocketBye() { }
}
