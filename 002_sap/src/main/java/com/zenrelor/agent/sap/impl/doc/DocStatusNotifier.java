/*
 * Reports the outcome of a received batch by calling the IDOCS_RECEIPT_CONFIRM RFC once per
 * document number in the batch header. The header-level onSuccess and onFailure return at once.
 * The per-document calls run on a background future, BatchProcessor gathers their errors, and the
 * result is only logged. Each status record carries the date and time from the clock, formatted as
 * yyyyMMdd and HHmmss in the system default zone when the public constructor is used.
 */
package com.zenrelor.agent.sap.impl.doc;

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

/**
 * Sends status notifications to SAP for every document of a batch.
 */
public final class DocStatusNotifier {
  private static final Logger LOG = LoggerFactory.getLogger(DocStatusNotifier.class);
  /**
   * Timeout per IDoc.
   */
  private static final int TIMEOUT_SECONDS_PER_ONE_ITEM = 20;
  private final DateTimeExtractor dateTimeExtractor;
  private final SAPAdapter adapter;
  private final Supplier<Instant> timestampSupp;

  /**
   * The package-private constructors let the clock and date formatter be supplied; the public one
   * uses Instant.now.
   */
  DocStatusNotifier(SAPAdapter adapter, DateTimeExtractor dateTimeExtractor, Supplier<Instant> timestampSupp) {
    this.adapter = adapter;
    this.dateTimeExtractor = dateTimeExtractor;
    this.timestampSupp = timestampSupp;
  }

  DocStatusNotifier(SAPAdapter adapter, DateTimeExtractor dateTimeExtractor) {
    this(adapter, dateTimeExtractor, Instant::now);
  }

  public DocStatusNotifier(SAPAdapter adapter) {
    this(adapter, new DateTimeExtractor("yyyyMMdd", "HHmmss", ZoneId.systemDefault()));
  }

  public void onSuccess(DocumentsBatch.Header header, String message) {
    deliverAsync(header, docNumber -> onSuccess(docNumber, message));
  }

  void onSuccess(String docNumber, String message) {
    final var now = timestampSupp.get();
    // Map.of throws NullPointerException if docNumber or message is null, before the try block
    // around the RFC call, so that failure is not wrapped. The failure record differs only in
    // STATUS 40 and STATYP E.
    var node = Map.<String, String>of(
      "DOCNUM", docNumber,
      "LOGDAT", dateTimeExtractor.datePart(now),
      "LOGTIM", dateTimeExtractor.timePart(now),
      "STATUS", "39",
      "STATYP", "I",
      "STATXT", message
    );
    callReceiptConfirm(node);
  }

  public void onFailure(DocumentsBatch.Header header, String message) {
    deliverAsync(header, docNumber -> onFailure(docNumber, message));
  }

  void onFailure(String docNumber, String message) {
    final var now = timestampSupp.get();
    var node = Map.<String, String>of(
      "DOCNUM", docNumber,
      "LOGDAT", dateTimeExtractor.datePart(now),
      "LOGTIM", dateTimeExtractor.timePart(now),
      "STATUS", "40",
      "STATYP", "E",
      "STATXT", message 
    );
    callReceiptConfirm(node);
  }

  private void callReceiptConfirm(Map<String, ?> node) {
    try {
      // The status record is sent as a one-row table parameter. Any RuntimeException from the call
      // is rewrapped with the record, so the log shows which document failed.
      var payload = Map.<String, Object>of("IDOCS_STATUS_RECORDS_INPUT", List.of(node));
      adapter.executeRFC("IDOCS_RECEIPT_CONFIRM", payload, null);
    } catch (RuntimeException e) {
      throw new IllegalStateException("Unable to send notification via IDOCS_RECEIPT_CONFIRM with " + node, e);
    }
  }

  private static void deliverAsync(DocumentsBatch.Header header, Consumer<String> actionPerItem) {
    final var batchLabel = header.description();
    final var items = header.docNumbers();
    // The timeout grows with the batch at 20 seconds per document, so three documents allow 60
    // seconds.
    final var timeoutSeconds = TIMEOUT_SECONDS_PER_ONE_ITEM * items.size();
    LOG.trace("Notifications to SAP attempt for {}", header.description());
    // supplyAsync without an executor runs on the common fork-join pool. orTimeout completes the
    // future with a TimeoutException but does not interrupt the running batch.
    CompletableFuture.supplyAsync(() -> new BatchProcessor<>(items).execute(actionPerItem))
    .orTimeout(timeoutSeconds, TimeUnit.SECONDS)
    .whenComplete((res, exception) -> {
      // A non-null exception means the future itself failed, for example on timeout; otherwise
      // per-document failures are read from the Completion.
      if (exception == null) {
        if (res.errorCount() == 0) {
          LOG.trace("Notifications to SAP were delivered for {}", batchLabel);
        }
        else {
          LOG.error("Notifications to SAP ({} out of {}) failed to be delivered for {}", res.errorCount(), res.totalCount(), batchLabel, res.exception());
        }
      } else {
        LOG.error("Notifications to SAP failed to be delivered for {}", batchLabel, exception);
      }
    });
  }

}
