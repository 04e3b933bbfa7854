/*
 * Serves Jetty without sockets: startRequest wraps a response parser callback in an in-memory
 * LocalEndPoint and queues it, and acceptor threads take queued endpoints in accept(), build a
 * connection from the default connection factory and open it. Each endpoint gets the connector's
 * scheduler, idle timeout and output buffer sizes and runs its tasks on the connector's executor.
 */
package com.zenrelor.agent.net.jetty;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.jetty.http.HttpParser;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.server.AbstractConnector;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Server;

public class StreamingConnector extends AbstractConnector {

    private final int initialOutputBufferSize;
    private final int maxOutputBufferSize;

    /**
     * Unbounded hand-off from startRequest callers to acceptor threads; accept() blocks in take()
     * until an endpoint arrives.
     */
    private final BlockingQueue<LocalEndPoint> endpoints = new LinkedBlockingQueue<>();

    public StreamingConnector(Server server, ConnectionFactory connectionFactory,
                              int initialOutputBufferSize, int maxOutputBufferSize) {
        // Null executor, scheduler and buffer pool and -1 acceptors leave those choices to Jetty's
        // defaults.
        super(server, null, null, null, -1, connectionFactory);
        this.initialOutputBufferSize = initialOutputBufferSize;
        this.maxOutputBufferSize = maxOutputBufferSize;
    }

    @Override
    public Object getTransport() {
        return this;
    }

    public LocalEndPoint startRequest(HttpParser.ResponseHandler responseHandler) {
        // Requests are refused before the connector has started or once it is shutting down.
        if (!isStarted() || isShutdown()) {
            throw new IllegalStateException("Cannot start request: invalid connector state");
        }
        LocalEndPoint endPoint = new LocalEndPoint(responseHandler);
        endpoints.add(endPoint);
        return endPoint;
    }

    @Override
    protected void accept(int acceptorID) throws InterruptedException {
        LocalEndPoint endPoint = endpoints.take();
        // The connection is attached before the endpoint opens, then the connector is told of the
        // endpoint, and the connection opens last.
        Connection connection = getDefaultConnectionFactory().newConnection(this, endPoint);
        endPoint.setConnection(connection);
        endPoint.onOpen();
        onEndPointOpened(endPoint);
        connection.onOpen();
    }

    public class LocalEndPoint extends StreamingEndPoint {
        public LocalEndPoint(HttpParser.ResponseHandler responseHandler) {
            super(StreamingConnector.this.getScheduler(), StreamingConnector.this.getIdleTimeout(), responseHandler,
                    StreamingConnector.this.initialOutputBufferSize, StreamingConnector.this.maxOutputBufferSize);
        }

        @Override
        protected void execute(Runnable task) {
            StreamingConnector.this.getExecutor().execute(task);
        }

        @Override
        public void onClose(Throwable cause) {
            Connection connection = getConnection();
            if (connection != null) {
                connection.onClose(cause);
            }
            // Notifies the connector so it stops tracking this endpoint, after the connection has
            // seen the close.
            onEndPointClosed(this);
            super.onClose(cause);
        }

        @Override
        public void doShutdownOutput() {
            // Shutting output here also closes the endpoint entirely.
            super.shutdownOutput();
            close();
        }
    }
}
