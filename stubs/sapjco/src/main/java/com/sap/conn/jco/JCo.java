// Stand-in for SAP JCo, which no registry serves: version and middleware facts of this stand-in.
package com.sap.conn.jco;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;

import java.util.Map;

public final class JCo {

    /** The JCo release whose API this stand-in offers. */
    private static final String VERSION = "3.1.13";

    /**
     * Fixed answers: JCo reports its own native layer's version and path here, while this stub has
     * no native layer and reports none.
     */
    private static final Map<String, String> MIDDLEWARE = Map.of(
            "jco.middleware.name", "in-process stand-in",
            "jco.middleware.version", VERSION,
            "jco.middleware.native_layer_version", "none (pure Java)",
            "jco.middleware.native_layer_path", "none");

    private JCo() {
    }

    public static String getVersion() {
        return VERSION;
    }

    public static String getMiddlewareProperty(String key) {
        return MIDDLEWARE.get(key);
    }

    private static JCoRuntime get() {
        return JCoRuntimeFactory.getRuntime();
    }
}
