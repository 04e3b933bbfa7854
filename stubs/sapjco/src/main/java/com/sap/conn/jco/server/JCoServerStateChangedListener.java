// Stand-in for SAP JCo, which no registry serves: told when a server changes state.
package com.sap.conn.jco.server;

public interface JCoServerStateChangedListener {

    void serverStateChangeOccurred(JCoServer server, JCoServerState oldState, JCoServerState newState);
}
