/*
 * Keeps the listeners subscribed to each document type and delivers every received batch to them.
 * Two maps, guarded together by registrationMonitor, must agree: one maps document type to
 * subscription ID to listener, and the other maps each subscription ID back to its type. signal
 * takes a copy of the matching listeners under the lock and calls them outside it. It then
 * dispatches exactly one notification per batch through a NotificationsFactory wired to
 * DocStatusNotifier.
 */
package com.zenrelor.agent.sap.impl.doc;

import com.zenrelor.agent.sap.DocListener;
import com.zenrelor.agent.sap.impl.action.BatchProcessor;
import com.zenrelor.agent.sap.impl.action.Result;
import com.zenrelor.agent.sap.impl.doc.receive.Document;
import com.zenrelor.agent.sap.impl.doc.receive.DocumentsBatch;
import com.zenrelor.agent.sap.impl.notify.Notification;
import com.zenrelor.agent.sap.impl.notify.NotificationsFactory;
import com.zenrelor.agent.sap.impl.util.CollectionUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DocListenersHub {
  private static final Logger LOG = LoggerFactory.getLogger(DocListenersHub.class);
  private final Object registrationMonitor = new Object();
  /**
   * Document type -> SubscriptionId -> Handler
   */
  private final Map<String, Map<String, DocListener>> documentTypeToListenersMap = new HashMap<>();
  /**
   * Reverse index used to find a subscription's type on delete and to move an ID that is
   * re-registered under another type.
   */
  private final Map<String, String> subscriptionIdToDocumentType = new HashMap<>();
  private final String profileName;
  private final NotificationsFactory notifications;

  DocListenersHub(String profileName, DocStatusNotifier notifier) {
    this.profileName = profileName;
    notifications = new NotificationsFactory(LOG, notifier::onFailure, notifier::onSuccess);
  }

  public void signal(DocumentsBatch docBatch) {
    final Result<DocumentsBatch.Body> resultBody = docBatch.body();
    final var header = docBatch.header();
    LOG.debug("[{}] Processing {}", profileName, header.description());
    final Notification notification;
    // One notification per batch, chosen from four cases: parse failure, no listener for the type,
    // all listeners succeeded, or at least one failed.
    if (resultBody.isSuccess()) {
      final var body = resultBody.value();
      final var listeners = listenersOf(body.type());
      if (listeners.isEmpty()) {
        notification = notifications.noListeners(header, body.type());
      }
      else {
        // Each listener call builds its own list of document contents. A listener that throws does
        // not stop the rest; BatchProcessor counts the failure instead.
        var completion = new BatchProcessor<>(listeners.values())
            .execute(x -> x.onDocReceived(body.documents().stream().map(Document::content).toList()));
        if (completion.errorCount() == 0) {
          // totalCount here is the number of listeners called, not the number of documents.
          notification = notifications.success(header, completion.totalCount());
        }
        else {
          notification = notifications.failedBatchDeliver(header, completion);
        }
      }
    }
    else {
      notification = notifications.failedBatchParse(header, resultBody.exception());
    }
    notification.dispatch();
  }

  private Map<String, DocListener> listenersOf(TypeIdentity type) {
    synchronized (registrationMonitor) {
      var listeners = documentTypeToListenersMap.get(type.fullyQualifiedName());
      // A copy is returned so delivery can iterate it without holding the monitor while
      // registrations change. An absent or empty entry gives an immutable empty map.
      return listeners == null || listeners.isEmpty() ? Map.of() : new HashMap<>(listeners);
    }
  }

  public void register(String documentType, String subscriptionId, DocListener listener) {
    synchronized (registrationMonitor) {
      var previousListener = documentTypeToListenersMap.computeIfAbsent(documentType, (x) -> new HashMap<>()).put(subscriptionId, listener);
      if (previousListener != null) {
        LOG.warn("[{}] Duplicate listener [type={}, id={}] was found and OVERRIDDEN by new subscription", profileName, documentType, subscriptionId);
      }
      var previousType = subscriptionIdToDocumentType.put(subscriptionId, documentType);
      // An existing ID registered under a new type is removed from the old type's listeners.
      // Example: s1 on type A, then s1 on type B, leaves s1 only under B. Re-registering under the
      // same type only replaces the listener.
      if (previousType != null && !previousType.equals(documentType)) {
        documentTypeToListenersMap.get(previousType).remove(subscriptionId);
      }
    }
    LOG.info("[{}] Register listener [type={}, id={}]", profileName, documentType, subscriptionId);
    debugPeekAllListeners();
  }

  public void delete(String subscriptionId) {
    synchronized (registrationMonitor) {
      final var documentType = subscriptionIdToDocumentType.get(subscriptionId);
      if (documentType == null) {
        throw new IllegalStateException("Attempt to delete IDoc listener failed: unknown [id=%s]".formatted(subscriptionId));
      }
      // An unknown ID, or a type entry without that ID, throws IllegalStateException; the reverse
      // mapping is removed only after the listener was found.
      var removedListener = documentTypeToListenersMap.computeIfAbsent(documentType, x -> new HashMap<>()).remove(subscriptionId);
      if (removedListener == null) {
        throw new IllegalStateException("Attempt to delete IDoc listener failed: listener [type=%s, id=%s] is not found.".formatted(documentType, subscriptionId));
      }
      subscriptionIdToDocumentType.remove(subscriptionId);
      LOG.info("[{}] Delete listener [type={}, id={}]", profileName, documentType, subscriptionId);
    }
    debugPeekAllListeners();
  }
  
  private void debugPeekAllListeners() {
    // Returns early so the whole map is not formatted when debug logging is off.
    if (!LOG.isDebugEnabled()) {
      return;
    }
    LOG.debug("[{}] All listeners: {}", profileName, CollectionUtil.prettyString(documentTypeToListenersMap));
  }

}
