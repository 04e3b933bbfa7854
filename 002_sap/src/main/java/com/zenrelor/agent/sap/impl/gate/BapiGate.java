/*
 * Lists the BAPIs of an SAP system by calling BAPI_MONITOR_GETLIST and reading its BAPILIST table.
 * Each row becomes a BapiItem, with BO_TEXT as the group, ABAPNAME as the function and BAPI_TEXT
 * as the description. Both groups() and catalogue() run the remote call again each time they are
 * invoked.
 */
package com.zenrelor.agent.sap.impl.gate;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.zenrelor.agent.sap.api.BapiFunction;
import com.zenrelor.agent.sap.api.BapiOperations;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Provides lookup for BAPI functions.
 */
public final class BapiGate implements BapiOperations {
  private final JCoDestination destination;

  public BapiGate(JCoDestination destination) {
    this.destination = destination;
  }

  @Override
  public List<String> groups() {
    // Yields each group name once, in natural String order.
    return allBapiItems()
        .map(x -> x.group)
        .distinct()
        .sorted()
        .toList();
  }

  @Override
  public Map<String, ? extends Collection<BapiFunction>> catalogue(Collection<String> targetGroups) {
    // Groups that have no BAPI rows are absent from the result map rather than mapped to empty
    // lists.
    var groups = new HashSet<>(targetGroups);
    return allBapiItems()
        .filter(item -> groups.contains(item.group))
        .collect(
            Collectors.groupingBy(
                BapiItem::group,
                Collectors.mapping(
                    item -> new BapiFunction(item.function(), item.description()),
                    Collectors.toUnmodifiableList()
                )
            )
        );
  }

  private Stream<BapiItem> allBapiItems() {
    try {
      final var fn = destination.getRepository().getFunction("BAPI_MONITOR_GETLIST");
      fn.execute(destination);
      final var table = fn.getTableParameterList().getTable("BAPILIST");
      // The stream is lazy and moves the table's single row cursor with setRow before each read.
      // It therefore relies on being consumed one row at a time, in order.
      return IntStream
          .range(0, table.getNumRows())
          .mapToObj(i -> {
            table.setRow(i);
            return new BapiItem(table.getString("BO_TEXT"), table.getString("ABAPNAME"), table.getString("BAPI_TEXT"));
          });
    } catch (JCoException e) {
      // JCo failures surface as unchecked exceptions wrapping the original.
      throw new RuntimeException(e);
    }
  }

  private record BapiItem(String group, String function, String description) {
  }
}
