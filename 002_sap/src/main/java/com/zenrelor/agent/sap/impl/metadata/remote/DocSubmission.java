/*
 * Builds the status of a submission in two remote reads: the newest state row for the submission
 * id, then the detail rows for that state's IDoc number and status code, joined into one text.
 */
package com.zenrelor.agent.sap.impl.metadata.remote;

import com.sap.conn.jco.JCoDestination;
import com.zenrelor.agent.sap.api.IDocStatus;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Provides access to outbound submission details
 */
public final class DocSubmission {

  public static IDocStatus getStatus(JCoDestination destination, String submissionId) {
    var state = new DocSubmissionStateLocator(submissionId).apply(destination);
    var details = new DocSubmissionDetailLocator(state).apply(destination);
    String detailText = textOf(details);
    return IDocStatus.create(state.docNumber(), state.statusCode(), detailText);
  }

  private static String textOf(List<DocSubmissionDetailLocator.Detail> details) {
    // Zero details give "<no detail>", one gives its text, and more are joined with "; " in the
    // locator's newest-first order.
    String s = switch (details.size()) {
      case 0 -> "<no detail>";
      case 1 -> details.getFirst().text();
      default -> details.stream()
          .map(DocSubmissionDetailLocator.Detail::text)
          .collect(Collectors.joining("; "));
    };
    return s;
  }

}
