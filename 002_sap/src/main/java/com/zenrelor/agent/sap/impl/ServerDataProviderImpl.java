/*
 * Keeps JCo server property sets by profile name in one shared instance, which registers itself
 * with the JCo environment when the first definition is stored.
 */
package com.zenrelor.agent.sap.impl;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ServerDataProviderImpl implements ServerDataProvider {

	private final static ServerDataProviderImpl instance = new ServerDataProviderImpl();
	private final Map<String, Properties> defs;

	protected ServerDataProviderImpl() {
		defs = new HashMap<>();
	}

	public static ServerDataProviderImpl getInstance() {
		return instance;
	}

	public void setDefinition(String profileName, Properties def) {
		synchronized (this) {
			// Registration is tried only while the map is empty and no provider is registered yet;
			// storing an existing name replaces its properties.
			if (defs.isEmpty() && !Environment.isServerDataProviderRegistered())
				Environment.registerServerDataProvider(this);
			defs.put(profileName, def);
		}
	}

	public Properties getServerProperties(String name) {
		// Unknown names give null.
		return defs.get(name);
	}
	
	public void setServerDataEventListener(ServerDataEventListener eventListener) {
		// nothing to do. SDP doesn't support events
	}

	public boolean supportsEvents() {
		return false;
	}
}
