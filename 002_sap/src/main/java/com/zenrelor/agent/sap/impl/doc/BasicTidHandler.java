/*
 * Keeps the state of each transaction ID in a concurrent map shared by all server connections.
 * checkTID records a new ID and decides whether a call may run, commit and rollback record the
 * outcome, and confirmTID removes the entry.
 */
package com.zenrelor.agent.sap.impl.doc;

import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerTIDHandler;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A basic implementation of a TID handler.
 */
class BasicTidHandler implements JCoServerTIDHandler {
  private enum TIDState {
    CREATED,
    EXECUTED,
    COMMITTED,
    ROLLED_BACK
  }
  private final ConcurrentHashMap<String, TIDState> activeTransactions = new ConcurrentHashMap<>();

  @Override
  public boolean checkTID(JCoServerContext serverCtx, String tid) {
    var state = activeTransactions.get(tid);
    if (state == null) {
      activeTransactions.put(tid, TIDState.CREATED);
      return true;
    }
    // A known ID may run again only while it is still CREATED or after a rollback, so a committed
    // ID is refused and its call is not executed twice.
    return state == TIDState.CREATED || state == TIDState.ROLLED_BACK;
  }

  @Override
  public void commit(JCoServerContext serverCtx, String tid) {
    activeTransactions.put(tid, TIDState.COMMITTED);
  }

  @Override
  public void rollback(JCoServerContext serverCtx, String tid) {
    activeTransactions.put(tid, TIDState.ROLLED_BACK);
  }

  @Override
  public void confirmTID(JCoServerContext serverCtx, String tid) {
    activeTransactions.remove(tid);
  }

}
