/*
 * Marker user event that makes AgentWebSocketHandler begin the WebSocket handshake.
 */
package com.zenrelor.agent.net;

class AgentWebSocketHandshake {
    static final AgentWebSocketHandshake INSTANCE = new AgentWebSocketHandshake();

    private AgentWebSocketHandshake() { }
}
