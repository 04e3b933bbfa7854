/*
 * Builds deferred Notification actions for four outcomes of handling a documents batch: delivered,
 * no active recipes, parse failure and delivery failure. When dispatched, each action logs an
 * internal message at its own level, built from the external message plus the header description.
 * It then passes the header and the external message to onSuccess or onFailure. Nothing is logged
 * or sent until dispatch is called, and each dispatch repeats both steps.
 */
package com.zenrelor.agent.sap.impl.notify;

import com.zenrelor.agent.sap.impl.action.BatchProcessor;
import com.zenrelor.agent.sap.impl.doc.TypeIdentity;
import com.zenrelor.agent.sap.impl.doc.receive.DocumentsBatch;

import java.util.function.BiConsumer;

import org.slf4j.Logger;

/**
 * Creator of the possible notifications on different phases and results of the IDocs processing.
 * Makes both side-logging (operator visibility) and info message back to Zenrelor (end users visibility).
 */
public final class NotificationsFactory {
  private final Logger logger;
  /**
   * Receives the header and the user-facing message for the three non-success outcomes, including
   * the no-recipes case.
   */
  private final BiConsumer<DocumentsBatch.Header, String> onFailure;
  private final BiConsumer<DocumentsBatch.Header, String> onSuccess;

  public NotificationsFactory(final Logger logger,
                              final BiConsumer<DocumentsBatch.Header, String> onFailure,
                              final BiConsumer<DocumentsBatch.Header, String> onSuccess) {
    this.logger = logger;
    this.onFailure = onFailure;
    this.onSuccess = onSuccess;
  }

  public Notification success(final DocumentsBatch.Header header, final int totalCount) {
    return () -> {
      // Example: totalCount 3 gives "IDoc was delivered to Zenrelor webhook for 3 active recipes";
      // only the logged message gets the header description.
      var externalMessage = "IDoc was delivered to Zenrelor webhook for %s active recipes".formatted(totalCount);
      var internalMessage = externalMessage + ": success " + header.description();
      logger.debug(internalMessage);
      onSuccess.accept(header, externalMessage);
    };
  }

  public Notification noListeners(final DocumentsBatch.Header header, final TypeIdentity type) {
    return () -> {
      var externalMessage = "No active recipes for IDoc of type " + type.fullyQualifiedName();
      var internalMessage = externalMessage + ": ignored " + header.description();
      logger.warn(internalMessage);
      // A batch with no active recipes goes through onFailure but is logged at warn rather than
      // error.
      onFailure.accept(header, externalMessage);
    };
  }

  public Notification failedBatchParse(final DocumentsBatch.Header header, final Exception exception) {
    return () -> {
      var externalMessage = "Unable to parse IDoc";
      var internalMessage = externalMessage + ": failed " + header.description();
      logger.error(internalMessage, exception);
      onFailure.accept(header, externalMessage);
    };
  }

  public Notification failedBatchDeliver(final DocumentsBatch.Header header, final BatchProcessor.Completion completion) {
    return () -> {
      // Example: errorCount 2 and totalCount 5 give "Unable to deliver IDoc to (2 of 5) recipes";
      // the completion's exception is passed only to the log.
      var externalMessage = "Unable to deliver IDoc to (%s of %s) recipes"
          .formatted(completion.errorCount(), completion.totalCount());
      var internalMessage = externalMessage + ": failed " + header.description();
      logger.error(internalMessage, completion.exception());
      onFailure.accept(header, externalMessage);
    };
  }
}
