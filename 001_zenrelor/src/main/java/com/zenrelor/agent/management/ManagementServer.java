/*
 * Ties a Jetty Server to the Spring bean lifecycle. init starts it after construction, stop shuts
 * it down and waits for it to finish, and destroy releases it. start does nothing because init has
 * already started the server. Checked exceptions from Jetty are rethrown as RuntimeException.
 */
package com.zenrelor.agent.management;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.Lifecycle;

/**
 * Wraps the embedded Jetty server of the management endpoint. The server
 * is started on bean initialization and destroyed with the bean.
 */
class ManagementServer implements Lifecycle {
    private final static Logger LOG = LoggerFactory.getLogger(ManagementServer.class);
    private final Server server;

    public ManagementServer(Server server) {
        this.server = server;
    }

    public boolean isRunning() {
        return server.isRunning();
    }

    /**
     * Jetty's isStarted is true only once startup has finished, whereas isRunning is also true
     * while the server is still starting.
     */
    public boolean isAvailable() {
        return server.isStarted();
    }

    @PostConstruct
    public void init() {
        try {
            LOG.info("Management server is about to start...");
            server.start();
            LOG.info("Management server is up");
        } catch (Exception e) {
            throw new RuntimeException("Exception propagated", e);
        }
    }

    public void start() {
        // Not in use for this component
    }

    public void stop() {
        try {
            LOG.info("Management server is about to stop...");
            server.stop();
            // join blocks until the server threads have ended, so stop returns only after the
            // server is fully down.
            server.join();
            LOG.info("Management server is down");
        } catch (Exception e) {
            throw new RuntimeException("Exception propagated", e);
        }
    }

    @PreDestroy
    public void destroy() {
        server.destroy();
        LOG.info("Management server is destroyed");
    }
}
