/*
 * Holds the outcome of one bulk load and is serialized by Jackson with snake_case property names
 * and null fields left out. Table, status and the parsed and loaded counts are fixed at
 * construction. The first-error fields are filled afterwards through setters that return this, so
 * calls can be chained.
 */
package com.zenrelor.agent.db;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class BulkLoadResult {

  private final String destinationTable;
  private final Status status;
  private final int rowsParsed;
  private final int rowsLoaded;
  /**
   * These are boxed so that unset values stay null and are omitted from JSON, while the int counts
   * always appear.
   */
  private Integer firstErrorLine;
  private String firstErrorDetails;
  private Integer firstErrorCharacter;
  private String firstErrorColumnName;

  public BulkLoadResult(String destinationTable, Status status, int rowsParsed, int rowsLoaded) {
    this.destinationTable = destinationTable;
    this.rowsParsed = rowsParsed;
    this.rowsLoaded = rowsLoaded;
    this.status = status;
  }

  public BulkLoadResult setFirstErrorLine(Integer firstErrorLine) {
    this.firstErrorLine = firstErrorLine;
    return this;
  }

  public BulkLoadResult setFirstErrorDetails(String firstErrorDetails) {
    this.firstErrorDetails = firstErrorDetails;
    return this;
  }

  public BulkLoadResult setFirstErrorCharacter(Integer firstErrorCharacter) {
    this.firstErrorCharacter = firstErrorCharacter;
    return this;
  }

  public BulkLoadResult setFirstErrorColumnName(String firstErrorColumnName) {
    this.firstErrorColumnName = firstErrorColumnName;
    return this;
  }

  public String getDestinationTable() {
    return destinationTable;
  }

  /**
   * Hidden from JSON so that getStatusName supplies "status" as a display name, for example
   * "Partially Loaded" rather than PARTIALLY_LOADED.
   */
  @JsonIgnore
  public Status getStatus() {
    return status;
  }

  @JsonProperty("status")
  public String getStatusName() {
    return status.getName();
  }

  public int getRowsParsed() {
    return rowsParsed;
  }

  public int getRowsLoaded() {
    return rowsLoaded;
  }

  public Integer getFirstErrorLine() {
    return firstErrorLine;
  }

  public String getFirstErrorDetails() {
    return firstErrorDetails;
  }

  public Integer getFirstErrorCharacter() {
    return firstErrorCharacter;
  }

  public String getFirstErrorColumnName() {
    return firstErrorColumnName;
  }

  public enum Status {
    /**
     * The display strings are what serialized results carry.
     */
    LOADED("Loaded"), PARTIALLY_LOADED("Partially Loaded"), LOAD_FAILED("Load Failed"), TIMEOUT("Timeout");
    private final String name;

    Status(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }
}
