/*
 * Maps each given logical system to its English text from TBDLST.
 */
package com.zenrelor.agent.sap.impl.metadata.remote;

import com.sap.conn.jco.JCoDestination;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PartnerProfilesLocator implements Locator<Map<String, String>> {

  private final RemoteTableQuery<Map.Entry<String, String>> query;

  public PartnerProfilesLocator(List<String> logicalSystems) {
    // The joining collector wraps each name in quotes: [A, B] becomes 'A', 'B', giving LOGSYS in
    // ('A', 'B'); an empty list gives LOGSYS in ('').
    query = new RemoteTableQuery<>(
        "TBDLST",
        List.of("LOGSYS", "STEXT"),
        "LANGU eq 'E' and LOGSYS in (%s)".formatted(
            logicalSystems.stream()
                .map(PartnerProfilesLocator::literal)
                .collect(Collectors.joining("', '", "'", "'"))
        ),
        x -> Map.entry(x.get(0), x.get(1))
    );
  }

  @Override
  public Map<String, String> apply(JCoDestination destination) {
    // toUnmodifiableMap throws IllegalStateException if one LOGSYS comes back twice.
    return query.streamFrom(destination)
        .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  private static String literal(String value) {
    return String.valueOf(value).replace("'", "''");
  }

}
