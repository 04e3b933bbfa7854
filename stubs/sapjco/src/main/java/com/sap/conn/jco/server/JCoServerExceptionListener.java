// Stand-in for SAP JCo, which no registry serves: told when an incoming call fails.
package com.sap.conn.jco.server;

public interface JCoServerExceptionListener {

    void serverExceptionOccurred(JCoServer server, String connectionId, JCoServerContextInfo serverCtx, Exception error);
}
