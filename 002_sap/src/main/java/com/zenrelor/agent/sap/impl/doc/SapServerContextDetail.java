/*
 * Formats a JCo server call context into a multi-line text block for logging, filling the
 * placeholders from the context and its owning server in order.
 */
package com.zenrelor.agent.sap.impl.doc;

import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContextInfo;

final class SapServerContextDetail {

    private final JCoServerContextInfo serverCtx;

    SapServerContextDetail(JCoServerContextInfo context) {
        this.serverCtx = context;
    }

    String describe() {
        final JCoServer server = serverCtx.getServer();
        // The escaped leading newline starts the block on a new line, and the closing delimiter
        // sits on the last line, so no trailing newline is added.
        return """
        \n---RFC:IDOC_INBOUND_ASYNCHRONOUS---
        ConnectionId  : %s
        SessionId     : %s
        TransactionId : %s
        Repository    : %s
        GatewayHost   : %s
        GatewayService: %s
        ProgramID     : %s
        InTransaction : %s
        Stateful      : %s
        Attributes    : %s
        -----------------------------------""".formatted(
                serverCtx.getConnectionID(),
                serverCtx.getSessionID(),
                serverCtx.getTID(),
                serverCtx.getRepository().getName(),
                server.getGatewayHost(),
                server.getGatewayService(),
                server.getProgramID(),
                serverCtx.isInTransaction(),
                serverCtx.isStatefulSession(),
                serverCtx.getConnectionAttributes()
                    .toString()
                    .replace('\n', '|')
            );
    }
}
