package com.zenrelor.agent.sap.start;

import com.zenrelor.agent.sap.ConnectorException;
import com.zenrelor.agent.sap.DestinationConfig;
import com.zenrelor.agent.sap.SAPAdapter;

import java.lang.reflect.Constructor;
import java.util.function.Supplier;

/**
 * Factory for SAP adapters whose implementation is reached only through a supplied class loader.
 */
public interface SapStarter {

    /**
     * Creates a new SAP connector based on the provided properties.
     *
     * @param name        the name of the component
     * @param destination the destination configuration
     * @return a new instance of the SAP connector
     * @throws ConnectorException if the connector initialization fails
     */
    SAPAdapter newAdapter(String name, DestinationConfig destination);

    /**
     * Nothing is loaded here. A missing or broken connector setup only shows up on the first
     * newAdapter call.
     */
    static SapStarter create(final ClassLoader loader) {
        return (name, destination) -> {
            try {
                // The real connector library is loaded through the given class loader at call time
                Constructor<?> factoryCtor = Class.forName("com.zenrelor.agent.sap.start.SapStarterFactory", true,
                        loader).getConstructor(ClassLoader.class, Class.class);
                // Every call looks up and builds a fresh factory, so nothing is cached between
                // adapters.
                final Supplier<SapStarter> starter = (Supplier<SapStarter>) factoryCtor.newInstance(loader, SapStarter.class);
                return starter.get().newAdapter(name,  destination);
            } catch (ConnectorException ce){
                // Rethrown unchanged so the caller sees the connector's own message rather than
                // the setup hint.
                throw ce;
            } catch (Exception e) {
                // Reflective construction wraps constructor failures. Only the direct cause is
                // checked for a ConnectorException.
                if (e.getCause() instanceof ConnectorException) {
                    throw (ConnectorException) e.getCause();
                }
                // Any other failure, such as a missing class, constructor or cast, is reported as
                // an incomplete installation, with the original kept as cause.
                throw new ConnectorException("""
                    Failed to detect a valid setup for the SAP Connector.
                    Ensure the current installation includes all essential files in the OPA home folder:
                      1. lib/sap-connector-api-<VERSION>.jar
                      2. lib_ext/sap-connector-impl-<VERSION>.jar
                      3. lib_ext/sapjco3.jar
                      4. lib_ext/sapidoc3.jar
                      5. lib_ext/<jco_native_library> (sapjco3.dll / libsapjco3.so / libsapjco3.dylib)
                    """, e);
            }
        };
    }
}
