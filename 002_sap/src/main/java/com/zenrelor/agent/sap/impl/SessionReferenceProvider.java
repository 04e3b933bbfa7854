/*
 * Gives JCo one session reference per non-null scope type, created on first request and reused
 * afterwards, so all callers asking for the same scope type share one SAP session context. A null
 * scope type is passed on to the JCo default provider.
 */
package com.zenrelor.agent.sap.impl;

import com.sap.conn.jco.ext.DefaultSessionReferenceProvider;
import com.sap.conn.jco.ext.JCoSessionReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * very simple implementation of SessionReference..
 * <p>
 * keeps one session reference per scope type; a null scope type falls back to the default implementation.
 */
public class SessionReferenceProvider extends DefaultSessionReferenceProvider {

    private final Map<String, ScopeSessionReference> scopeSessionRefs = Collections
            .synchronizedMap(new HashMap<String, ScopeSessionReference>(3));

    /**
     * Identity is the scope type string, which getID returns, so equal scope types map to the same
     * session.
     */
    static final class ScopeSessionReference implements JCoSessionReference {

        private final String scopeType;
        /**
         * Only toString reads this flag; JCo switches it through contextStarted and
         * contextFinished.
         */
        private boolean inStatefulContext = false;

        ScopeSessionReference(String scopeType) {
            this.scopeType = scopeType;
        }

        String getScopeType() {
            return this.scopeType;
        }

        @Override
        public String getID() {
            return this.scopeType;
        }

        @Override
        public void contextStarted() {
            inStatefulContext = true;
        }

        @Override
        public void contextFinished() {
            inStatefulContext = false;
        }

        @Override
        public String toString() {
            return "ScopeSessionReference(" + this.scopeType + " [" + (inStatefulContext ? "stateful" : "stateless") + "])";
        }

    }

    @Override
    public JCoSessionReference getCurrentSessionReference(String scopeType) {
        // Without a scope type the lookup falls back to the inherited default provider, so
        // unscoped calls never touch the scope map.
        if (scopeType == null) {
            return super.getCurrentSessionReference(scopeType);
        }
        ScopeSessionReference sref = scopeSessionRefs.get(scopeType);
        if (sref == null) {
            sref = new ScopeSessionReference(scopeType);
            scopeSessionRefs.put(scopeType, sref);
        }
        return sref;
    }


}
