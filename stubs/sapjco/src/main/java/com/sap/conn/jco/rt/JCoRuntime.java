// Stand-in for SAP JCo, which no registry serves: the runtime, keeping the stateful contexts of sessions.
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.JCoSessionReference;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stateful context belongs to the session reference that the registered provider gives for a
 * scope type; begin and end nest, and the context closes when the outermost end is reached.
 */
public class JCoRuntime {

    private final SessionManager sessionManager = new SessionManager();

    JCoRuntime() {
    }

    public String getVersion() {
        return JCo.getVersion();
    }

    private SessionManager getSessionManager() {
        return sessionManager;
    }

    /** Opens (or nests into) the stateful context of the session behind the scope type. */
    public void beginContext(String scopeType) {
        JCoSessionReference reference = sessionManager.reference(scopeType);
        RuntimeContext context = sessionManager.contexts.computeIfAbsent(reference.getID(),
                id -> new RuntimeContext(UUID.randomUUID().toString().replace("-", "").toUpperCase(), reference));
        if (context.depth++ == 0) {
            reference.contextStarted();
        }
    }

    /** Leaves the context; returns the id of the session that closed, or null while nested or without context. */
    public String endContext(String scopeType) {
        JCoSessionReference reference = sessionManager.reference(scopeType);
        RuntimeContext context = sessionManager.contexts.get(reference.getID());
        if (context == null || --context.depth > 0) {
            return null;
        }
        sessionManager.contexts.remove(reference.getID());
        reference.contextFinished();
        return context.sessionId;
    }

    /** The id of the open stateful session for the scope type, or null for a stateless call. */
    public String statefulSessionOf(String scopeType) {
        RuntimeContext context = sessionManager.getRuntimeContext(scopeType);
        return context == null ? null : context.getSessionID();
    }

    private static final class SessionManager {
        private final Map<String, RuntimeContext> contexts = new ConcurrentHashMap<>();

        JCoSessionReference reference(String scopeType) {
            return Environment.getSessionReferenceProvider().getCurrentSessionReference(scopeType);
        }

        private RuntimeContext getRuntimeContext(String scopeType) {
            return contexts.get(reference(scopeType).getID());
        }
    }

    private static final class RuntimeContext {
        private final String sessionId;
        private final JCoSessionReference reference;
        private int depth;

        RuntimeContext(String sessionId, JCoSessionReference reference) {
            this.sessionId = sessionId;
            this.reference = reference;
        }

        private String getSessionID() {
            return sessionId;
        }

        @Override
        public String toString() {
            return "RuntimeContext(" + sessionId + ", " + reference + ")";
        }
    }
}
