/*
 * Collects what a stored procedure call returns: one combined update count, output parameter
 * values, and each result set as a list of row maps, written out by a custom JSON serializer.
 * Results from several calls can be merged, with datasets matched by position.
 */
package com.zenrelor.agent.db;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.zenrelor.agent.http.StoredProcedureResultJsonSerializer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;

@JsonSerialize(using = StoredProcedureResultJsonSerializer.class)
public class StoredProcedureResult {
    /**
     * -1 means no update count has been reported.
     */
    private int updateCount = -1;
    private List<Object> output = new ArrayList<>();
    private List<List<Map<String, Object>>> datasets = new ArrayList<>();

    public void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }

    /**
     * Negative counts are ignored, and the first count replaces the -1 placeholder: -1, then 3,
     * then 2 gives 5.
     */
    public void addUpdateCount(int updateCount) {
        if (updateCount < 0) {
            return;
        }
        if (this.updateCount < 0) {
            this.updateCount = updateCount;
        } else {
            // Merge all update counts into a single one
            this.updateCount += updateCount;
        }
    }

    public void addDataset(ResultSet rs, RowMapper<Map<String, Object>> rowMapper) throws SQLException {
        // Reads every remaining row of rs through rowMapper into one list.
        List<Map<String, Object>> dataset = new RowMapperResultSetExtractor<>(rowMapper).extractData(rs);
        datasets.add(dataset);
    }

    public void addOutputParameter(Object value) {
        output.add(value);
    }

    public void addOutputParameters(List<Object> output) {
        this.output.addAll(output);
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public List<List<Map<String, Object>>> getDatasets() {
        // The returned list is read-only; the row lists inside it are not wrapped.
        return Collections.unmodifiableList(datasets);
    }

    public List<Object> getOutputParameters() {
        return Collections.unmodifiableList(output);
    }

    
    /**
     * The first merge adopts the incoming datasets; later merges need the same number of datasets
     * and append rows position by position, e.g. 3 and 1 rows merged with 1 and 4 give 4 and 5. A
     * count mismatch throws RuntimeException.
     */
    public void mergeDatasets(List<List<Map<String, Object>>> datasets) {
        if (this.datasets.isEmpty()) {
            this.datasets.addAll(datasets);
        } else {
            if (this.datasets.size() != datasets.size()) {
                throw new RuntimeException("Number of returned datasets does not match in a transaction.");
            }
            for (int i = 0; i < this.datasets.size(); i++) {
                this.datasets.get(i).addAll(datasets.get(i));
            }
        }
    }
}
