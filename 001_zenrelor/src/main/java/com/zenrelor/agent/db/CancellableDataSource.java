/*
 * Wraps a data source so that each connection it hands out is a dynamic proxy that records every
 * Statement it creates in one shared set. The constructor hands cancel to the consumer, which may
 * call it from any thread. cancel then cancels each recorded statement that is not yet closed.
 * Closing a proxied connection drops its own statements from the set, so the set holds only
 * statements of connections still open.
 */
package com.zenrelor.agent.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DelegatingDataSource;

/**
 * Tracks the statements opened on its connections so they can be cancelled from another thread.
 * The cancel action is handed once to the cancellation consumer, which decides when it runs (e.g.
 * when the request terminates). A statement leaves the set when its connection is closed.
 */
public class CancellableDataSource extends DelegatingDataSource {
    private static final Logger LOG = LoggerFactory.getLogger(CancellableDataSource.class);

    /**
     * A concurrent set, because request threads add statements while cancel may run on another
     * thread.
     */
    private final Set<Statement> statements = ConcurrentHashMap.newKeySet();

    public CancellableDataSource(DataSource targetDataSource, Consumer<Runnable> cancellationConsumer) {
        super(targetDataSource);
        if (cancellationConsumer != null) {
            cancellationConsumer.accept(this::cancel);
        }
    }

    static CancellableDataSourceBuilder builder(DataSource dataSource) {
        return new CancellableDataSourceBuilder(dataSource);
    }

    @Override
    public Connection getConnection() throws SQLException {
        return track(obtainTargetDataSource().getConnection());
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return track(obtainTargetDataSource().getConnection(username, password));
    }

    /**
     * Cancels every statement still open; a failure to cancel one does not stop the others.
     */
    public void cancel() {
        // Iterating over a copy keeps the loop stable while connections close and remove
        // statements at the same time.
        for (Statement statement : new ArrayList<>(statements)) {
            try {
                if (!statement.isClosed()) {
                    LOG.debug("Cancelling statement {}", statement);
                    statement.cancel();
                }
            } catch (SQLException | RuntimeException e) {
                LOG.warn("Failed to cancel statement: {}", e.toString());
            }
        }
    }

    private Connection track(Connection connection) {
        List<Statement> opened = new ArrayList<>();
        // equals and hashCode are answered by the proxy itself, by identity, so each proxy equals
        // only itself even when two proxies wrap the same connection.
        InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            default -> invoke(connection, opened, method, args);
        };
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, handler);
    }

    /**
     * Forwards the call to the real connection and rethrows the target's own exception instead of
     * the reflection wrapper, so callers see the declared SQLException. Any returned Statement,
     * prepared and callable ones included, is recorded. A no-argument close releases this
     * connection's statements from the shared set.
     */
    private Object invoke(Connection connection, List<Statement> opened, Method method, Object[] args) throws Throwable {
        Object result;
        try {
            result = method.invoke(connection, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        if (result instanceof Statement statement) {
            // opened belongs to one connection, but several threads may use that connection, hence
            // the lock.
            synchronized (opened) {
                opened.add(statement);
            }
            statements.add(statement);
        } else if ("close".equals(method.getName()) && method.getParameterCount() == 0) {
            synchronized (opened) {
                opened.forEach(statements::remove);
                opened.clear();
            }
        }
        return result;
    }
}
