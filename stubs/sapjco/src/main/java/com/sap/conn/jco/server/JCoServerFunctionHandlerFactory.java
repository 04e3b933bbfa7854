// Stand-in for SAP JCo, which no registry serves: picks the handler for an incoming call.
package com.sap.conn.jco.server;

/**
 * Declares no sessionClosed, unlike JCo.
 */
public interface JCoServerFunctionHandlerFactory {

    /** Null when no handler serves the function. */
    JCoServerFunctionHandler getCallHandler(JCoServerContext serverCtx, String functionName);
}
