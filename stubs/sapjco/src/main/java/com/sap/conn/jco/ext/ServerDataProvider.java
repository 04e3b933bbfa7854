// Stand-in for SAP JCo, which no registry serves: supplies the properties of named RFC servers.
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface ServerDataProvider {

    Properties getServerProperties(String serverName);

    void setServerDataEventListener(ServerDataEventListener eventListener);

    boolean supportsEvents();
}
