// Stand-in for the SAP system behind JCo (no SAP system can run here): one remote-enabled function module.
package com.zenrelor.stub.sap;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;

/**
 * The module's interface and its ABAP-side behaviour, working on the data the system holds.
 */
public interface FunctionModule {

    JCoFunctionTemplate template();

    /** Reads the call's import and table parameters and fills its export, changing and table parameters. */
    void call(JCoFunction function, Call call) throws AbapException;

    /**
     * Who calls: the logon client and user, and the stateful session id (null for a stateless call).
     */
    record Call(SapSystem system, String client, String user, String session) {
    }
}
