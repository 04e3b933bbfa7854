/*
 * Decides how SAP adapters will be created from the JCo library version found through the given
 * class loader. Each get call reads that version reflectively, classifies it against the expected
 * version with VersionsPair, and returns one of three SapStarter records. One record instantiates
 * the adapter class reflectively, one logs a warning and then delegates to the first, and one
 * throws a ConnectorException carrying the reason on every call. The public constructor also
 * checks that the API and implementation jars carry the same version.
 */
package com.zenrelor.agent.sap.start;

import com.sap.conn.jco.JCoException;
import com.zenrelor.agent.sap.ConnectorException;
import com.zenrelor.agent.sap.DestinationConfig;
import com.zenrelor.agent.sap.SAPAdapter;
import com.zenrelor.agent.sap.impl.SAPAdapterImpl;
import com.zenrelor.agent.sap.impl.util.ExceptionInterpreter;

import java.util.function.Supplier;

import org.slf4j.LoggerFactory;

public final class SapStarterFactory implements Supplier<SapStarter> {
    private final String sapAdapterClassName;
    private final ClassLoader loader;

    private final String jcoClassName;
    private final String expectedJcoVersion;

    /**
     * The expected JCo version is 3.1.13. If the two module jars carry different versions,
     * SourceOriginVerification throws a ConnectorException, so no factory is returned.
     */
    public SapStarterFactory(ClassLoader loader, Class<SapStarter> apiLinkClass) {
        this("com.sap.conn.jco.JCo",
                SAPAdapterImpl.class.getName(),
                "3.1.13",
                loader);
        new SourceOriginVerification(apiLinkClass, SapStarterFactory.class).execute();
    }

    /* package-private */ SapStarterFactory(String jcoClassName,
                                              String sapAdapterClassName,
                                              String expectedJcoVersion,
                                              ClassLoader loader) {
        this.jcoClassName = jcoClassName;
        this.sapAdapterClassName = sapAdapterClassName;
        this.expectedJcoVersion = expectedJcoVersion;
        this.loader = loader;
    }

    @Override
    public SapStarter get() {
        try {
            Class<?> jcoClass = Class.forName(jcoClassName, true, loader);
            // getVersion is invoked as a static method with a null receiver. A non-String result
            // ends in a ClassCastException, which is handled below as a rejection.
            String actualJcoVersion = (String) jcoClass.getMethod("getVersion").invoke(null);
            // For example, an actual "3.1.10" against the expected "3.1.13" gives BASIC_COMPLIANT,
            // so adapters are still created, but with a warning, while "4.0.0" gives INCOMPATIBLE.
            Compatibility compatibility = new VersionsPair(actualJcoVersion, expectedJcoVersion).compatibility();
            return switch (compatibility) {
                case COMPATIBLE -> new ValidStarter(sapAdapterClassName, loader);
                case BASIC_COMPLIANT -> new CautionStarter(
                        sapAdapterClassName, loader,
                        "SAP JCo version '%s' is allowed in compatibility mode. Upgrading to '%s' or higher is recommended."
                                .formatted(actualJcoVersion, expectedJcoVersion)
                    );
                case INCOMPATIBLE -> new RejectingStarter(
                        "Unable to find compatible SAPJCo library. Versions: actual (%s), expected (%s)"
                                .formatted(actualJcoVersion, expectedJcoVersion)
                    );
            };
        } catch (NoClassDefFoundError | ReflectiveOperationException | ClassCastException e) {
            String libPath = System.getProperty("java.library.path");
            return new RejectingStarter(
                    "Unable to find compatible SAP connector implementation in " + libPath + ".\n" +
                            e + "\n" +
                            "Consider adding sapjco3.jar, sapidoc3.jar, and SAP JCo binary lib to the class path.");
        }
    }

    /**
     * Loads the adapter class on every call and needs an accessible no-argument constructor. Each
     * call creates a new adapter instance and initializes it with the given name and destination.
     */
    private record ValidStarter(String sapAdapterClassName, ClassLoader loader)
            implements SapStarter {
        @Override
        public SAPAdapter newAdapter(String name, DestinationConfig destinationConfig) {
            try {
                Class<?> sapAdapterClass = Class.forName(sapAdapterClassName, true, loader);
                Object sapAdapterInstance = sapAdapterClass.getDeclaredConstructor().newInstance();
                if (!(sapAdapterInstance instanceof SAPAdapter adapter)) {
                    throw new ConnectorException(
                            "Failed to initialize SAP adapter. (%s) should implement (%s)".formatted(sapAdapterClass.getName(), SAPAdapter.class)
                    );
                }
                adapter.init(name, destinationConfig);
                return adapter;
            } catch (ReflectiveOperationException e) {
                // When the constructor itself threw a JCoException, newInstance wraps it in an
                // InvocationTargetException, so the cause is unwrapped to produce a JCo-specific
                // message.
                String message = e.getCause() instanceof JCoException jcoException
                        ? ExceptionInterpreter.messageFor(jcoException)
                        : "Failed to initialize SAP adapter.";
                throw new ConnectorException(message, e);
            }
        }
    }

    private record RejectingStarter(String rejectCause) implements SapStarter {
        @Override
        public SAPAdapter newAdapter(String profileName, DestinationConfig destinationConfig) {
            throw new ConnectorException("Failed to initialize SAP adapter. " + rejectCause);
        }
    }

    /**
     * The warning is logged on every adapter creation, not once per factory.
     */
    private record CautionStarter(String sapAdapterClassName, ClassLoader loader, String warningMessage)
            implements SapStarter {
        @Override
        public SAPAdapter newAdapter(String name, DestinationConfig destinationConfig) {
            LoggerFactory.getLogger(SapStarterFactory.class).warn(warningMessage);
            return new ValidStarter(sapAdapterClassName, loader).newAdapter(name, destinationConfig);
        }
    }
}
