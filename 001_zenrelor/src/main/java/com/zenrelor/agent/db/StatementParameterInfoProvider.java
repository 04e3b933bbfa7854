/*
 * A PreparedStatementSetter that also tells which parameters are outputs and gives the SQL type of
 * each output parameter.
 */
package com.zenrelor.agent.db;

import java.sql.SQLException;

import org.springframework.jdbc.core.PreparedStatementSetter;

public interface StatementParameterInfoProvider extends PreparedStatementSetter {

    boolean isOutputParameter(int index, Object value) throws SQLException;

    int getOutputParameterSqlType(int index);

}
