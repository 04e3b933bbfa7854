/*
 * Pairs a status string with an arbitrary payload object. Jackson builds it through the annotated
 * two-argument constructor, while the one-argument constructor is the shortcut for successful
 * results.
 */
package com.zenrelor.agent.sap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SapControllerResponse {

  private final String status;
  private final Object payload;

  @JsonCreator
  public SapControllerResponse(
          @JsonProperty("status") String status,
          @JsonProperty("payload") Object payload) {
    this.status = status;
    this.payload = payload;
  }

  /**
   * The status is fixed to the literal success, so callers supply only the payload.
   */
  public SapControllerResponse(Object payload) {
    this("success", payload);
  }

  public String getStatus() {
    return status;
  }

  public Object getPayload() {
    return payload;
  }
}
