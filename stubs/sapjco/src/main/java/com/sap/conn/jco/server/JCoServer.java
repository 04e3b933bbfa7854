// Stand-in for SAP JCo, which no registry serves: an RFC server program registered at the system stand-in's gateway.
package com.sap.conn.jco.server;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRepository;
import com.zenrelor.stub.sap.SapSystem;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * start() registers the program id with the in-process system, which then delivers calls through
 * {@link #dispatch}; stop() takes the registration back.
 */
public class JCoServer {

    private static final AtomicLong CONNECTIONS = new AtomicLong();

    private final String name;
    private final Properties properties;
    private final List<JCoServerExceptionListener> exceptionListeners = new CopyOnWriteArrayList<>();
    private final List<JCoServerStateChangedListener> stateListeners = new CopyOnWriteArrayList<>();
    private volatile JCoServerState state = JCoServerState.STOPPED;
    private volatile JCoServerFunctionHandlerFactory callHandlerFactory;
    private volatile JCoServerTIDHandler tidHandler;

    JCoServer(String name, Properties properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public String getProgramID() {
        return properties.getProperty("jco.server.progid");
    }

    public String getGatewayHost() {
        return properties.getProperty("jco.server.gwhost", properties.getProperty("jco.server.mshost"));
    }

    public String getGatewayService() {
        return properties.getProperty("jco.server.gwserv");
    }

    public String getRepositoryDestination() {
        return properties.getProperty("jco.server.repository_destination");
    }

    public JCoRepository getRepository() throws JCoException {
        return JCoDestinationManager.getDestination(getRepositoryDestination()).getRepository();
    }

    public JCoServerState getState() {
        return state;
    }

    private synchronized void changeState(JCoServerState newState) {
        JCoServerState oldState = state;
        state = newState;
        stateListeners.forEach(l -> l.serverStateChangeOccurred(this, oldState, newState));
    }

    /**
     * Here start registers the program with the in-process system and reaches ALIVE before it
     * returns, with both state changes made synchronously; in JCo, start returns while the server
     * is still connecting to the gateway, and ALIVE is reported later through the state listeners.
     */
    public synchronized void start() {
        if (state == JCoServerState.ALIVE || state == JCoServerState.STARTED) {
            return;
        }
        changeState(JCoServerState.STARTED);
        SapSystem.get().attach(getProgramID(), this);
        changeState(JCoServerState.ALIVE);
    }

    public synchronized void stop() {
        if (state == JCoServerState.STOPPED) {
            return;
        }
        changeState(JCoServerState.STOPPING);
        SapSystem.get().detach(getProgramID(), this);
        changeState(JCoServerState.STOPPED);
    }

    public synchronized void release() {
        stop();
        JCoServerFactory.released(this);
    }

    public void setCallHandlerFactory(JCoServerFunctionHandlerFactory factory) {
        this.callHandlerFactory = factory;
    }

    public void setTIDHandler(JCoServerTIDHandler handler) {
        this.tidHandler = handler;
    }

    public void addServerExceptionListener(JCoServerExceptionListener listener) {
        exceptionListeners.add(listener);
    }

    public void removeServerExceptionListener(JCoServerExceptionListener listener) {
        exceptionListeners.remove(listener);
    }

    public void addServerStateChangedListener(JCoServerStateChangedListener listener) {
        stateListeners.add(listener);
    }

    public void removeServerStateChangedListener(JCoServerStateChangedListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Entry for the system stand-in: runs one call from the system, as a transaction when a TID is
     * given (checkTID, handler, commit or rollback, confirmTID). A TID already executed is skipped.
     * The handler gets every table parameter on its first row, as a received call arrives.
     */
    public void dispatch(JCoFunction function, String tid) throws JCoException {
        if (state != JCoServerState.ALIVE) {
            throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION",
                    "Program " + getProgramID() + " is not registered (server " + name + " is " + state + ")");
        }
        JCoParameterList tables = function.getTableParameterList();
        for (int i = 0; tables != null && i < tables.getFieldCount(); i++) {
            tables.getTable(i).firstRow();
        }
        Context ctx = new Context(this, tid, "C" + CONNECTIONS.incrementAndGet());
        JCoServerTIDHandler tids = tid == null ? null : tidHandler;
        if (tids != null && !tids.checkTID(ctx, tid)) {
            return;
        }
        try {
            JCoServerFunctionHandlerFactory factory = callHandlerFactory;
            JCoServerFunctionHandler handler = factory == null ? null : factory.getCallHandler(ctx, function.getName());
            if (handler == null) {
                throw new JCoException(JCoException.JCO_ERROR_FUNCTION_NOT_FOUND, "JCO_ERROR_FUNCTION_NOT_FOUND",
                        "Function " + function.getName() + " is not served by program " + getProgramID());
            }
            handler.handleRequest(ctx, function);
            if (tids != null) {
                tids.commit(ctx, tid);
            }
        } catch (JCoException | RuntimeException e) {
            if (tids != null) {
                tids.rollback(ctx, tid);
            }
            exceptionListeners.forEach(l -> l.serverExceptionOccurred(this, ctx.getConnectionID(), ctx, e));
            if (e instanceof JCoException jcoException) {
                throw jcoException;
            }
            throw new AbapException("SYSTEM_FAILURE", String.valueOf(e));
        }
        if (tids != null) {
            tids.confirmTID(ctx, tid);
        }
    }

    @Override
    public String toString() {
        return "JCoServer(" + name + ", " + getProgramID() + ", " + state + ")";
    }

    private record Context(JCoServer server, String tid, String connectionId) implements JCoServerContext {

        @Override
        public String getTID() {
            return tid;
        }

        @Override
        public String getConnectionID() {
            return connectionId;
        }

        @Override
        public String getSessionID() {
            return connectionId;
        }

        @Override
        public JCoRepository getRepository() {
            try {
                return server.getRepository();
            } catch (JCoException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }

        @Override
        public boolean isInTransaction() {
            return tid != null;
        }

        /**
         * Always false in this stub, where a server context has no way to become stateful; in JCo
         * it reports whether the handler has made the connection's session stateful.
         */
        @Override
        public boolean isStatefulSession() {
            return false;
        }

        @Override
        public JCoServer getServer() {
            return server;
        }

        @Override
        public Map<String, String> getConnectionAttributes() {
            return Map.of("progid", server.getProgramID(), "gwhost", String.valueOf(server.getGatewayHost()),
                    "connection", connectionId);
        }
    }
}
