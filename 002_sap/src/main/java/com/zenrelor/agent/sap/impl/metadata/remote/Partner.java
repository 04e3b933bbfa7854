/*
 * Receiving partner identified by number, type and port; equality compares all three.
 */
package com.zenrelor.agent.sap.impl.metadata.remote;

public record Partner(
    String partnerNumber,
    String partnerType,
    AlePort port
) {

  @Override
  public String toString() {
    return "Partner[" + partnerNumber + "," + partnerType + "," + port + "]";
  }

}
