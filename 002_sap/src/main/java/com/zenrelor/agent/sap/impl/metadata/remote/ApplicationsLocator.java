/*
 * Reads application ids and their texts from the TAPLT table in English and returns them as an
 * id-to-description map, failing if any id appears twice.
 */
package com.zenrelor.agent.sap.impl.metadata.remote;

import com.sap.conn.jco.JCoDestination;
import com.zenrelor.agent.sap.impl.util.CollectionUtil;

import java.util.List;
import java.util.Map;

/**
 * Finds application component descriptors
 */
final class ApplicationsLocator implements Locator<Map<String, String>> {

  private static final List<String> FIELDS = List.of("APPL", "ATEXT");

  private final RemoteTableQuery<Application> query;

  ApplicationsLocator() {
    // Row values arrive in the order of FIELDS, so index 0 is APPL and index 1 is ATEXT.
    query = new RemoteTableQuery<>(
        "TAPLT",
        FIELDS,
        "SPRSL eq 'E'",
        x -> new Application(x.get(0), x.get(1))
    );
  }

  @Override
  public Map<String, String> apply(JCoDestination destination) {
    var fetched = query.streamFrom(destination).toList();
    // A duplicate APPL makes the handler throw, so a returned map holds each id once.
    return CollectionUtil.groupUniques(fetched,
        Application::id,
        Application::description,
        duplicateId -> {
          var msg = "Multiple applications contain same APPL value '%s', which must be unique"
              .formatted(duplicateId);
          throw new IllegalStateException(msg);
        }
    );
  }

  private record Application(
      String id,
      String description
  ) {
  }

}
