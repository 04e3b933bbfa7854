package com.zenrelor.agent.sap.impl.action;

/**
 * Utility for writing lambda expressions without try-catch.
 *
 * @see ThrowingSupplier
 */
@FunctionalInterface
public interface ThrowingAction {

  /**
   * Any exception may escape from the body, so the caller decides how to handle it.
   */
  void run() throws Exception;

}
