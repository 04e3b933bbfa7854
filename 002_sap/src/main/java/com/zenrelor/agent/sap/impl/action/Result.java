/*
 * Captures a supplier's return value or thrown exception, so callers branch on isSuccess rather
 * than catch.
 */
package com.zenrelor.agent.sap.impl.action;

/**
 * Outcome of an action: either its value or the exception it threw, never both.
 *
 * @see ThrowingSupplier
 */
public record Result<T>(T value, Exception exception) {

  /**
   * Runs the supplier and keeps whatever it produced. Errors are not caught.
   */
  public static <T> Result<T> evaluate(ThrowingSupplier<T> supplier) {
    try {
      return new Result<>(supplier.get(), null);
    } catch (Exception e) {
      return new Result<>(null, e);
    }
  }

  public boolean isSuccess() {
    // A null value with no exception still counts as success.
    return exception == null;
  }
}
