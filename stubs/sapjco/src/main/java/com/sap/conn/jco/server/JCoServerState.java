// Stand-in for SAP JCo, which no registry serves: the life states of an RFC server.
package com.sap.conn.jco.server;

public enum JCoServerState {
    STARTED,
    ALIVE,
    STOPPING,
    STOPPED,
    DEAD
}
