/*
 * Describes the columns of an SAP table by calling DDIF_FIELDINFO_GET with TABNAME and reading
 * each DFIES_TAB row's FIELDNAME, INTTYPE and SCRTEXT_M. The internal type code is mapped through
 * the type converter, and the result is sorted by field name.
 */
package com.zenrelor.agent.sap.impl.gate;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.zenrelor.agent.sap.api.RfcOperations;
import com.zenrelor.agent.sap.api.RfcTableField;
import com.zenrelor.agent.sap.impl.mapping.SapDataTypesMapper;

import java.util.Collection;
import java.util.Comparator;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class RfcGate implements RfcOperations {
  private final JCoDestination destination;
  private final UnaryOperator<String> typeConverter;

  /**
   * By default INTTYPE codes are mapped by a SapDataTypesMapper constructed with "string".
   */
  public RfcGate(JCoDestination destination) {
    this(destination, new SapDataTypesMapper("string"));
  }

  /**
   * Package-private so that another mapping of INTTYPE codes can be supplied.
   */
  RfcGate(JCoDestination destination, UnaryOperator<String> typeConverter) {
    this.destination = destination;
    this.typeConverter = typeConverter;
  }

  @Override
  public Collection<RfcTableField> tableFields(String tableName) {
    // toList consumes the whole lazy stream here, inside this call, while the function's table is
    // still at hand.
    return fieldsOf(tableName)
        .map(f -> new RfcTableField(f.name, typeConverter.apply(f.sapIntType), f.description))
        .sorted(Comparator.comparing(RfcTableField::name))
        .toList();
  }

  private Stream<FieldItem> fieldsOf(String tableName) {
    try {
      final var fn = destination.getRepository().getFunction("DDIF_FIELDINFO_GET");
      final var params = fn.getImportParameterList();
      params.setValue("TABNAME", tableName);

      fn.execute(destination);

      final var table = fn.getTableParameterList().getTable("DFIES_TAB");
      // Each element moves the table's single row cursor with setRow before reading, so rows must
      // be read one at a time, in order.
      return IntStream
          .range(0, table.getNumRows())
          .mapToObj(i -> {
            table.setRow(i);
            return new FieldItem(table.getString("FIELDNAME"), table.getString("INTTYPE"), table.getString("SCRTEXT_M"));
          });
    } catch (JCoException e) {
      // JCo failures, including those from execute, surface as unchecked exceptions wrapping the
      // original.
      throw new RuntimeException(e);
    }
  }

  private record FieldItem(String name, String sapIntType, String description) {

  }
}
