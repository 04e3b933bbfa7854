/*
 * Binds a request that runs several SQL statements in one call; queries and params are paired by
 * index, so their positions must match.
 */
package com.zenrelor.agent.db;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

/**
 * Body of a multi-statement request, bound from snake_case JSON: "query_type" ("update", "delete",
 * "rows_affected" or "multiselect"), "queries" and "params", where params[i] holds the encoded
 * values of queries[i].
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SqlMultiUpdate {
    private String queryType;
    private List<String> queries;
    /**
     * The outer index selects the query and the inner index the parameter position, e.g.
     * params[1][0] is the first value of queries[1].
     */
    private List<List<Object>> params;

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public List<String> getQueries() {
        return queries;
    }

    public void setQueries(List<String> queries) {
        this.queries = queries;
    }

    public List<List<Object>> getParams() {
        return params;
    }

    public void setParams(List<List<Object>> params) {
        this.params = params;
    }
}
