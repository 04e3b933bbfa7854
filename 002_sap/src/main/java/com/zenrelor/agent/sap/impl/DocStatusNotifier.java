/*
 * Reports per-document processing status back to SAP by calling IDOCS_RECEIPT_CONFIRM through the
 * SAPAdapter. The header overloads of onSuccess and onFailure fan out over the batch's document
 * numbers on a background task and return at once. The per-document overloads build one status
 * record, stamped with date and time from the injected clock, and send it synchronously. Adapter
 * failures become IllegalStateException, and the background run only logs the outcome, so nothing
 * is passed back to the caller.
 */
package com.zenrelor.agent.sap.impl;

import com.zenrelor.agent.sap.AdapterException;
import com.zenrelor.agent.sap.SAPAdapter;
import com.zenrelor.agent.sap.impl.action.BatchProcessor;
import com.zenrelor.agent.sap.impl.doc.receive.DocumentsBatch;
import com.zenrelor.agent.sap.impl.util.DateTimeExtractor;

import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DocStatusNotifier {
  private static final Logger LOG =
      LoggerFactory.getLogger(DocStatusNotifier.class);
  /**
   * The whole background run gets this many seconds per document number; for example, a batch with
   * three numbers has 60 seconds in total.
   */
  private static final int TIMEOUT_SECONDS_PER_ONE_ITEM = 20;

  private final SAPAdapter adapter;
  private final DateTimeExtractor dateTimeExtractor;
  /**
   * Clock for the LOGDAT and LOGTIM fields; the two-argument constructor passes Instant::now, and
   * other callers can supply a fixed instant.
   */
  private final Supplier<Instant> timestampSupp;

  DocStatusNotifier(final SAPAdapter adapter,
      final DateTimeExtractor dateTimeExtractor, final Supplier<Instant> timestampSupp) {
    this.adapter = adapter;
    this.dateTimeExtractor = dateTimeExtractor;
    this.timestampSupp = timestampSupp;
  }

  DocStatusNotifier(final SAPAdapter adapter,
      final DateTimeExtractor dateTimeExtractor) {
    this(adapter, dateTimeExtractor, Instant::now);
  }

  /**
   * Formats the date as yyyyMMdd and the time as HHmmss in the JVM default zone; for example,
   * 14:05:09 becomes "140509".
   */
  DocStatusNotifier(final SAPAdapter adapter) {
    this(adapter, new DateTimeExtractor(
        "yyyyMMdd", "HHmmss", ZoneId.systemDefault()));
  }

  public void onSuccess(
      final DocumentsBatch.Header header,
      final String message) {
    deliverAsync(header, docNumber -> onSuccess(docNumber, message));
  }

  void onSuccess(final String docNumber, final String message) {
    final Instant now = timestampSupp.get();
    // Map.of rejects null values, so a null docNumber or message throws NullPointerException
    // before any call reaches SAP.
    final Map<String, String> node = Map.of(
        "DOCNUM", docNumber,
        "LOGDAT", dateTimeExtractor.datePart(now),
        "LOGTIM", dateTimeExtractor.timePart(now),
        "STATUS", "39", // SAP's code for successful processing
        "STATYP", "I",
        "STATXT", message
    );
    callReceiptConfirm(node);
  }

  public void onFailure(
      final DocumentsBatch.Header header,
      final String message) {
    deliverAsync(header, docNumber -> onFailure(docNumber, message));
  }

  void onFailure(final String docNumber, final String message) {
    final Instant now = timestampSupp.get();
    final Map<String, String> node = Map.of(
        "DOCNUM", docNumber,
        "LOGDAT", dateTimeExtractor.datePart(now),
        "LOGTIM", dateTimeExtractor.timePart(now),
        "STATUS", "40", // SAP's code for failed processing
        "STATYP", "E",
        "STATXT", message
    );
    callReceiptConfirm(node);
  }

  /**
   * Each call confirms a single document, sending its record as the only row of the
   * IDOCS_STATUS_RECORDS_INPUT table.
   */
  private void callReceiptConfirm(final Map<String, ?> node) {
    try {
      final Map<String, Object> payload =
          Map.of("IDOCS_STATUS_RECORDS_INPUT", List.of(node));
      adapter.executeRFC("IDOCS_RECEIPT_CONFIRM", payload, null);
    } catch (AdapterException e) {
      throw new IllegalStateException(
          "Unable to send notification via IDOCS_RECEIPT_CONFIRM with " + node, e);
    }
  }

  private static void deliverAsync(final DocumentsBatch.Header header,
      final Consumer<String> actionPerItem) {
    final String batchLabel = header.description();
    final List<String> items = header.docNumbers();
    final int timeoutSeconds = TIMEOUT_SECONDS_PER_ONE_ITEM * items.size();
    LOG.trace("Notifications to SAP attempt for {}", header.description());
    // Runs actionPerItem once per document number on the common ForkJoin pool. orTimeout fails the
    // future if the whole batch exceeds the limit, and that failure lands in the exception branch
    // below. No caller waits on this future, so results are only logged.
    CompletableFuture.supplyAsync(() -> new BatchProcessor<>(items).execute(actionPerItem))
        .orTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .whenComplete((res, exception) -> {
          if (exception == null) {
            if (res.errorCount() == 0) {
              LOG.trace("Notifications to SAP were delivered for {}", batchLabel);
            } else {
              LOG.error("Notifications to SAP ({} out of {}) failed to be delivered for {}",
                  res.errorCount(), res.totalCount(), batchLabel, res.exception());
            }
          } else {
            LOG.error("Notifications to SAP failed to be delivered for {}",
                batchLabel, exception);
          }

        });
  }

}
