// Stand-in for SAP JCo, which no registry serves: hands out destinations from the registered DestinationDataProvider.
package com.sap.conn.jco;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.zenrelor.stub.sap.SapSystem;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class JCoDestinationManager {

    private static final Map<String, JCoRepository> REPOSITORIES = new ConcurrentHashMap<>();

    private JCoDestinationManager() {
    }

    public static JCoDestination getDestination(String name) throws JCoException {
        return getDestination(name, null);
    }

    /**
     * Reads the properties afresh from the provider; a missing provider, destination, client or host
     * is a configuration error.
     */
    public static JCoDestination getDestination(String name, String scopeType) throws JCoException {
        // With no provider registered, JCo looks for a name.jcoDestination file and reports an
        // unknown destination as JCO_ERROR_RESOURCE; this stub reads no file and raises
        // JCO_ERROR_CONFIGURATION for both cases.
        DestinationDataProvider provider = Environment.getDestinationDataProvider();
        if (provider == null) {
            throw configError("No DestinationDataProvider is registered, destination " + name + " is unknown");
        }
        Properties properties = provider.getDestinationProperties(name);
        if (properties == null) {
            throw configError("Destination " + name + " does not exist");
        }
        if (properties.getProperty("jco.client.client") == null) {
            throw configError("Destination " + name + ": parameter jco.client.client is missing");
        }
        if (properties.getProperty("jco.client.ashost") == null && properties.getProperty("jco.client.mshost") == null) {
            throw configError("Destination " + name + ": neither jco.client.ashost nor jco.client.mshost is set");
        }
        return new JCoDestination(name, (Properties) properties.clone(), scopeType, SapSystem.get());
    }

    private static JCoException configError(String message) {
        return new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "JCO_ERROR_CONFIGURATION", message);
    }

    static JCoRepository repository(String destinationName, SapSystem system) {
        return REPOSITORIES.computeIfAbsent(destinationName, n -> new JCoRepository(n, system));
    }

    /** Called when the provider reports that a destination changed or went away. */
    public static void forget(String destinationName) {
        REPOSITORIES.remove(destinationName);
    }
}
