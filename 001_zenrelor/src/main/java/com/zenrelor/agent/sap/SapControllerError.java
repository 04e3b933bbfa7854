/*
 * Error body that holds a message and whose status is always the string failure.
 */
package com.zenrelor.agent.sap;

public class SapControllerError {

  private final Object error;

  public SapControllerError(String error) {
    this.error = error;
  }

  public String getStatus() {
    return "failure";
  }

  public Object getError() {
    return error;
  }
}
