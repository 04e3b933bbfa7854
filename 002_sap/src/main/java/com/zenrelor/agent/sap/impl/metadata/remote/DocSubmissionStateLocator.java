/*
 * Finds the current state of a submission by reading EDIDC rows whose ARCKEY equals the submission
 * id and picking the one with the latest change date.
 */
package com.zenrelor.agent.sap.impl.metadata.remote;

import com.sap.conn.jco.JCoDestination;

import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DocSubmissionStateLocator implements Locator<DocSubmissionStateLocator.State> {

  private static final Logger LOG = LoggerFactory.getLogger(DocSubmissionStateLocator.class);

  private static final List<String> FIELDS = List.of(
      /*Idoc Number*/ "DOCNUM",
      /*Status Code*/ "STATUS",
      /*Status Change Date*/ "UPDDAT"
  );

  /**
   * Change dates are compared as strings, newest first.
   */
  private static final Comparator<State> MOST_RECENT_CHANGE = Comparator.comparing(State::changeDate)
      .reversed();


  private final RemoteTableQuery<State> query;
  private final String submissionId;

  DocSubmissionStateLocator(String submissionId) {
    this.submissionId = submissionId;
    query = new RemoteTableQuery<>(
        "EDIDC",
        FIELDS,
        "ARCKEY eq '" + literal(submissionId) + "'",
        x -> new State(x.get(0), x.get(1), x.get(2))
    );
  }

  @Override
  public State apply(JCoDestination destination) {
    var states = query.streamFrom(destination)
        .sorted(MOST_RECENT_CHANGE)
        .toList();
    var statesCount = states.size();
    // No row means the submission is unknown, so apply throws rather than returning null.
    if (statesCount == 0) {
      throw new RuntimeException("No statuses found for submissionId '%s'".formatted(submissionId));
    }
    // Several rows are logged but not fatal; the first after sorting, the most recently changed,
    // is returned.
    if (statesCount > 1) {
      LOG.warn("Multiple statuses found for submissionId '{}': {}", submissionId, states);
    }
    return states.getFirst();
  }

  private static String literal(String value) {
    // Doubles single quotes, so an id like A'B is sent as A''B inside the quoted literal.
    return String.valueOf(value).replace("'", "''");
  }

  record State(
      String docNumber,
      String statusCode,
      String changeDate
  ) {

  }


}
