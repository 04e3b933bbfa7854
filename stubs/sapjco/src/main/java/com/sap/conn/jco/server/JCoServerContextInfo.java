// Stand-in for SAP JCo, which no registry serves: what is known about an incoming call.
package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoRepository;

import java.util.Map;

public interface JCoServerContextInfo {

    String getTID();

    String getConnectionID();

    String getSessionID();

    JCoRepository getRepository();

    boolean isInTransaction();

    boolean isStatefulSession();

    JCoServer getServer();

    Map<String, String> getConnectionAttributes();
}
