// Stand-in for SAP JCo, which no registry serves: handler factories keyed by function name.
package com.sap.conn.jco.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DefaultServerHandlerFactory {

    private DefaultServerHandlerFactory() {
    }

    public static class FunctionHandlerFactory implements JCoServerFunctionHandlerFactory {
        private final Map<String, JCoServerFunctionHandler> handlers = new ConcurrentHashMap<>();

        public FunctionHandlerFactory() {
        }

        public void registerHandler(String functionName, JCoServerFunctionHandler handler) {
            handlers.put(functionName, handler);
        }

        @Override
        public JCoServerFunctionHandler getCallHandler(JCoServerContext serverCtx, String functionName) {
            return handlers.get(functionName);
        }
    }
}
