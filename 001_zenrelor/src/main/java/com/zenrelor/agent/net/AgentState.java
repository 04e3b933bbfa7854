/*
 * Six lifecycle states, from INITIAL to STOPPED, without fields or behaviour.
 */
package com.zenrelor.agent.net;

public enum AgentState {
    INITIAL, CONNECTING, CONNECTED, DISCONNECTED, STOPPING, STOPPED
}
