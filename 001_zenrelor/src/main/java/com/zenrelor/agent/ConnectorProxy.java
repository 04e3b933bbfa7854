package com.zenrelor.agent;

import java.io.IOException;
import java.net.URLClassLoader;

public class ConnectorProxy implements Connector {

    private URLClassLoader loader;
    private final Connector connector;

    /**
     * Closes the loader and drops this reference; the connector stays referenced.
     */
    public final void unload() {
        if (loader != null) {
            try {
                loader.close();
            } catch (IOException e) {
                // nothing more can be released here
            }
        }
        loader = null;
    }

    public ConnectorProxy(URLClassLoader loader, Connector connector) {
        this.loader = loader;
        this.connector = connector;
    }

    @Override
    public void initialize() {
        connector.initialize();
    }
}
