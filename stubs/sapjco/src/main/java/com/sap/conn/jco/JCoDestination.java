// Stand-in for SAP JCo, which no registry serves: a named logon to the system, optionally bound to a scope type.
package com.sap.conn.jco;

import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.zenrelor.stub.sap.SapSystem;

import java.util.Properties;

/**
 * Built by JCoDestinationManager from the properties of the registered DestinationDataProvider.
 * Calls go to the in-process system stand-in; every call logs on with these properties.
 */
public class JCoDestination {

    private final String name;
    private final Properties properties;
    private final String scopeType;
    private final SapSystem system;

    JCoDestination(String name, Properties properties, String scopeType, SapSystem system) {
        this.name = name;
        this.properties = properties;
        this.scopeType = scopeType;
        this.system = system;
    }

    public String getDestinationName() {
        return name;
    }

    public String getScopeType() {
        return scopeType;
    }

    public Properties getProperties() {
        return (Properties) properties.clone();
    }

    /**
     * This stub only logs on to the in-process system with the destination's properties, while
     * JCo's ping opens an RFC connection to the configured system.
     */
    public void ping() throws JCoException {
        system.logon(properties);
    }

    public JCoRepository getRepository() throws JCoException {
        return JCoDestinationManager.repository(name, system);
    }

    public String createTID() throws JCoException {
        system.logon(properties);
        return system.createTID();
    }

    public void confirmTID(String tid) throws JCoException {
        system.confirmTID(tid);
    }

    void execute(JCoFunction function) throws JCoException {
        system.execute(function, properties, JCoRuntimeFactory.getRuntime().statefulSessionOf(scopeType));
    }

    void sessionClosed(String sessionId) {
        system.sessionClosed(sessionId);
    }

    public String getUser() {
        return properties.getProperty("jco.client.user");
    }

    public String getSncMode() {
        return properties.getProperty("jco.client.snc_mode", "0");
    }

    public String getSncQOP() {
        return properties.getProperty("jco.client.snc_qop");
    }

    public String getSncLibrary() {
        return properties.getProperty("jco.client.snc_lib");
    }

    public String getSncMyName() {
        return properties.getProperty("jco.client.snc_myname");
    }

    public String getSncPartnerName() {
        return properties.getProperty("jco.client.snc_partnername");
    }

    public int getPoolCapacity() {
        return Integer.parseInt(properties.getProperty("jco.destination.pool_capacity", "1"));
    }

    @Override
    public String toString() {
        return "JCoDestination(" + name + (scopeType == null ? "" : ", scope " + scopeType) + ")";
    }
}
