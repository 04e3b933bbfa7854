// Stand-in for SAP JCo, which no registry serves: maps a scope type to the current session.
package com.sap.conn.jco.ext;

public interface SessionReferenceProvider {

    JCoSessionReference getCurrentSessionReference(String scopeType);

    boolean isSessionAlive(String sessionId);
}
