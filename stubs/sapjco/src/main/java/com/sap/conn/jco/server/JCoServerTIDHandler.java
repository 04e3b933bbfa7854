// Stand-in for SAP JCo, which no registry serves: keeps transactional (tRFC) calls exactly-once.
package com.sap.conn.jco.server;

public interface JCoServerTIDHandler {

    /** False when the transaction was already executed and must be skipped. */
    boolean checkTID(JCoServerContext serverCtx, String tid);

    void confirmTID(JCoServerContext serverCtx, String tid);

    void commit(JCoServerContext serverCtx, String tid);

    void rollback(JCoServerContext serverCtx, String tid);
}
