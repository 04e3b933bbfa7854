/*
 * Reads status detail rows from EDIDS that match one IDoc number and status code, sorted by log
 * date descending; each Detail renders its text by filling its template with its parameters.
 */
package com.zenrelor.agent.sap.impl.metadata.remote;

import com.sap.conn.jco.JCoDestination;
import com.zenrelor.agent.sap.impl.util.TemplateSubstitutor;

import java.util.Comparator;
import java.util.List;

final class DocSubmissionDetailLocator implements Locator<List<DocSubmissionDetailLocator.Detail>> {

  private static final List<String> FIELDS = List.of(
      /*Detail Template*/ "STATXT",
      /*Log Date*/ "LOGDAT",
      /*Detail Parameter*/ "STAPA1", "STAPA2", "STAPA3", "STAPA4");

  /**
   * Log dates are compared as strings, so newest-first order relies on a date format that sorts
   * lexically.
   */
  private static final Comparator<Detail> MOST_RECENT_LOG = Comparator.comparing(Detail::logDate)
      .reversed();

  private final RemoteTableQuery<Detail> query;

  DocSubmissionDetailLocator(DocSubmissionStateLocator.State submissionState) {
    // Index 0 is the template, index 1 the log date, and indices 2 to the end, the four STAPA
    // fields, become textParameters.
    query = new RemoteTableQuery<>(
        "EDIDS",
        FIELDS,
        "DOCNUM eq '%s' and STATUS eq '%s'".formatted(literal(submissionState.docNumber()),
            literal(submissionState.statusCode())),
        x -> new Detail(x.get(0), x.get(1), x.subList(2, x.size()))
    );
  }

  @Override
  public List<Detail> apply(JCoDestination destination) {
    return query.streamFrom(destination)
        .sorted(MOST_RECENT_LOG)
        .toList();
  }

  /**
   * Doubles single quotes so a value like O'B becomes O''B inside the quoted filter; a null value
   * becomes the text null.
   */
  private static String literal(String value) {
    return String.valueOf(value).replace("'", "''");
  }

  record Detail(String template, String logDate, List<String> textParameters) {

    String text() {
      return new TemplateSubstitutor('&').substitute(template, textParameters);
    }

  }


}
