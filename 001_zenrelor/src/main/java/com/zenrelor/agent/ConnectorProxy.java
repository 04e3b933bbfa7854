package com.zenrelor.agent;

import java.net.URLClassLoader;

public class ConnectorProxy implements Connector {

    private URLClassLoader loader;
    private final Connector connector;

    /**
     * Only drops this reference; the loader is not closed and the connector stays referenced.
     */
    public final void unload() {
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
