// Stand-in for SAP JCo, which no registry serves: the JVM-wide registry of providers.
package com.sap.conn.jco.ext;

import com.sap.conn.jco.JCoDestinationManager;

/**
 * Each provider kind can be registered once. A destination provider that supports events gets a
 * listener that drops the cached destination when its properties change.
 */
public final class Environment {

    private static DestinationDataProvider destinationDataProvider;
    private static ServerDataProvider serverDataProvider;
    private static SessionReferenceProvider sessionReferenceProvider;
    private static final SessionReferenceProvider DEFAULT_SESSIONS = new DefaultSessionReferenceProvider();

    private Environment() {
    }

    /**
     * JCo also offers unregisterDestinationDataProvider for swapping providers, but this stub has
     * no way to unregister, so a second registration in the same JVM always throws.
     */
    public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider) {
        if (destinationDataProvider != null) {
            throw new IllegalStateException("DestinationDataProvider already registered");
        }
        destinationDataProvider = provider;
        if (provider.supportsEvents()) {
            provider.setDestinationDataEventListener(new DestinationDataEventListener() {
                @Override
                public void updated(String destinationName) {
                    JCoDestinationManager.forget(destinationName);
                }

                @Override
                public void deleted(String destinationName) {
                    JCoDestinationManager.forget(destinationName);
                }
            });
        }
    }

    public static synchronized boolean isDestinationDataProviderRegistered() {
        return destinationDataProvider != null;
    }

    public static synchronized DestinationDataProvider getDestinationDataProvider() {
        return destinationDataProvider;
    }

    /**
     * This stub also has no unregister method for server data providers, which JCo does offer.
     */
    public static synchronized void registerServerDataProvider(ServerDataProvider provider) {
        if (serverDataProvider != null) {
            throw new IllegalStateException("ServerDataProvider already registered");
        }
        serverDataProvider = provider;
    }

    public static synchronized boolean isServerDataProviderRegistered() {
        return serverDataProvider != null;
    }

    public static synchronized ServerDataProvider getServerDataProvider() {
        return serverDataProvider;
    }

    public static synchronized void registerSessionReferenceProvider(SessionReferenceProvider provider) {
        if (sessionReferenceProvider != null) {
            throw new IllegalStateException("SessionReferenceProvider already registered");
        }
        sessionReferenceProvider = provider;
    }

    public static synchronized boolean isSessionReferenceProviderRegistered() {
        return sessionReferenceProvider != null;
    }

    /** The registered provider, or the per-thread default when none is registered. */
    public static synchronized SessionReferenceProvider getSessionReferenceProvider() {
        return sessionReferenceProvider == null ? DEFAULT_SESSIONS : sessionReferenceProvider;
    }
}
