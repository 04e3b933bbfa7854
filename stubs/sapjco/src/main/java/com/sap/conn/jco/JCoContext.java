// Stand-in for SAP JCo, which no registry serves: marks the calls between begin and end as one stateful session.
package com.sap.conn.jco;

import com.sap.conn.jco.rt.JCoRuntimeFactory;

public final class JCoContext {

    private JCoContext() {
    }

    public static void begin(JCoDestination destination) {
        JCoRuntimeFactory.getRuntime().beginContext(destination.getScopeType());
    }

    public static void end(JCoDestination destination) throws JCoException {
        String closed = JCoRuntimeFactory.getRuntime().endContext(destination.getScopeType());
        if (closed != null) {
            destination.sessionClosed(closed);
        }
    }
}
