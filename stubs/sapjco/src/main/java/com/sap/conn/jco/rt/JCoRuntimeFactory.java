// Stand-in for SAP JCo, which no registry serves: gives the one runtime of this JVM.
package com.sap.conn.jco.rt;

public final class JCoRuntimeFactory {

    private static final JCoRuntime RUNTIME = new JCoRuntime();

    private JCoRuntimeFactory() {
    }

    public static JCoRuntime getRuntime() {
        return RUNTIME;
    }
}
