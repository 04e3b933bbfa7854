// Stand-in for SAP JCo, which no registry serves: told by a provider that a server definition changed.
package com.sap.conn.jco.ext;

public interface ServerDataEventListener {

    void updated(String serverName);

    void deleted(String serverName);
}
