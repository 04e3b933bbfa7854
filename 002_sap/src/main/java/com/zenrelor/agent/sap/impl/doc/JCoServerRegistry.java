/*
 * Registers itself with the JCo Environment as the server data provider when INSTANCE is
 * initialized. It answers property lookups by server name from a map that requestJcoServer fills.
 */
package com.zenrelor.agent.sap.impl.doc;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Singleton provider of JCo server properties by server name.
 */
enum JCoServerRegistry implements ServerDataProvider {
  INSTANCE;

  private final Map<String, Properties> definitions = new HashMap<>();

  JCoServerRegistry() {
    if (!Environment.isServerDataProviderRegistered()) {
      Environment.registerServerDataProvider(this);
    }
    else {
      // Throwing here aborts enum initialization, so the registry cannot be used if another
      // provider was registered first.
      throw new IllegalStateException("ServerDataProvider is already registered");
    }
  }

  public static JCoServer requestJcoServer(String name, Properties properties) {
    final JCoServer server;
    // Properties are stored before JCoServerFactory.getServer, which reads them back through
    // getServerProperties. Requesting a name again replaces its earlier properties.
    synchronized (INSTANCE.definitions) {
      INSTANCE.definitions.put(name, properties);
      try {
        server = JCoServerFactory.getServer(name);
      }
      catch (JCoException e) {
        throw new RuntimeException("Failed to create JCoServer for profile: " + name, e);
      }
    }
    return server;
  }

  @Override
  public Properties getServerProperties(String name) {
    return definitions.get(name);
  }

  @Override
  public void setServerDataEventListener(ServerDataEventListener eventListener) {
  }

  @Override
  public boolean supportsEvents() {
    return false;
  }

}
