// Stand-in for SAP JCo, which no registry serves: the context an incoming call runs in.
package com.sap.conn.jco.server;

public interface JCoServerContext extends JCoServerContextInfo {
}
