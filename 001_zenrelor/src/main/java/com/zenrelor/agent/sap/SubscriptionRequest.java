/*
 * Mutable request body for Jackson. With snake-case naming, the JSON keys url, idoc, idoc_type and
 * release_number map to the four fields through their setters, and any key left out of the JSON
 * leaves its field null.
 */
package com.zenrelor.agent.sap;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SubscriptionRequest {
  private String url;
  private String idoc;
  private String idocType;
  private String releaseNumber;

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getIdoc() {
    return idoc;
  }

  public void setIdoc(String idoc) {
    this.idoc = idoc;
  }

  public String getIdocType() {
    return idocType;
  }

  public void setIdocType(String idocType) {
    this.idocType = idocType;
  }

  public String getReleaseNumber() {
    return releaseNumber;
  }

  public void setReleaseNumber(String releaseNumber) {
    this.releaseNumber = releaseNumber;
  }
}
