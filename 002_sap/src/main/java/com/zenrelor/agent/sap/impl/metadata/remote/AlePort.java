/*
 * Value type for a port name that rejects a blank value when constructed and prints as
 * AlePort[value].
 */
package com.zenrelor.agent.sap.impl.metadata.remote;

import com.zenrelor.agent.sap.impl.util.Require;

public record AlePort(String value) {

  /**
   * @param value - non-empty
   */
  public AlePort {
    Require.hasText(value, "AlePort should not be blank");
  }

  @Override
  public String toString() {
    return "AlePort[" + value + "]";
  }

}
