// Stand-in for SAP JCo, which no registry serves: handles calls of function modules that the system sends to the server.
package com.sap.conn.jco.server;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;

public interface JCoServerFunctionHandler {

    void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException;
}
