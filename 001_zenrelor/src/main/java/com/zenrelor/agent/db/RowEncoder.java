/*
 * Encodes each row together with its index. consumeMetadata is an empty default hook that
 * implementations may override to read column metadata.
 */
package com.zenrelor.agent.db;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public interface RowEncoder<T> {
    void encode(int index, T row) throws IOException;

    default void consumeMetadata(ResultSetMetaData rsmd) throws SQLException {
    }
}
