// Stand-in for SAP JCo, which no registry serves: one server per name, configured by the registered ServerDataProvider.
package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class JCoServerFactory {

    private static final Map<String, JCoServer> SERVERS = new HashMap<>();

    private JCoServerFactory() {
    }

    /**
     * The same name gives the same server; the program id and the repository destination are
     * required, and so is a gateway host or a message server.
     */
    public static synchronized JCoServer getServer(String serverName) throws JCoException {
        JCoServer server = SERVERS.get(serverName);
        if (server != null) {
            return server;
        }
        ServerDataProvider provider = Environment.getServerDataProvider();
        Properties properties = provider == null ? null : provider.getServerProperties(serverName);
        if (properties == null) {
            throw configError("Server " + serverName + " does not exist");
        }
        for (String key : new String[] {"jco.server.progid", "jco.server.repository_destination"}) {
            if (properties.getProperty(key) == null) {
                throw configError("Server " + serverName + ": parameter " + key + " is missing");
            }
        }
        if (properties.getProperty("jco.server.gwhost") == null && properties.getProperty("jco.server.mshost") == null) {
            throw configError("Server " + serverName + ": neither jco.server.gwhost nor jco.server.mshost is set");
        }
        server = new JCoServer(serverName, (Properties) properties.clone());
        SERVERS.put(serverName, server);
        return server;
    }

    static synchronized void released(JCoServer server) {
        SERVERS.remove(server.getName(), server);
    }

    private static JCoException configError(String message) {
        return new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "JCO_ERROR_CONFIGURATION", message);
    }
}
