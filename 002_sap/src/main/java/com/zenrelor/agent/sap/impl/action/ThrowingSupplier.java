package com.zenrelor.agent.sap.impl.action;

/**
 * Utility for writing lambda expressions without try-catch.
 *
 * @see ThrowingAction
 */
@FunctionalInterface
public interface ThrowingSupplier<T> {

  /**
   * Same as ThrowingAction but yields a value, and may throw any exception.
   */
  T get() throws Exception;

}
