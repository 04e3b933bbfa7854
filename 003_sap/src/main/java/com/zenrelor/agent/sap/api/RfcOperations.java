/*
 * Looks up the field descriptions of an SAP table by name.
 */
package com.zenrelor.agent.sap.api;

import java.util.Collection;

public interface RfcOperations {

    Collection<RfcTableField> tableFields(String tableName);

}
