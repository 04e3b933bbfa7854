/*
 * Serializes the outcome of custom SQL as snake_case JSON: either result_set, with each row a
 * column-to-value map, or update_count, with the unset one omitted.
 */
package com.zenrelor.agent.db;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;
import java.util.Map;

/**
 * Outcome of custom SQL: the rows of the last result set, or else the last update count. Unset
 * fields are null and left out of the JSON.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class CustomSqlResult {
    private List<Map<String, Object>> resultSet;
    /**
     * Integer rather than int, so an absent count stays null and is not written as 0.
     */
    private Integer updateCount;

    public List<Map<String, Object>> getResultSet() {
        return resultSet;
    }

    public void setResultSet(List<Map<String, Object>> resultSet) {
        this.resultSet = resultSet;
    }

    public Integer getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(Integer updateCount) {
        this.updateCount = updateCount;
    }
}
