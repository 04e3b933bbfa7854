/*
 * Routes parsed IDoc batches to the listeners subscribed for each batch's document type and
 * reports the outcome as a notification. Listeners sit in a two-level map keyed by document type,
 * then by subscription id. A reverse map from subscription id to type keeps each id under at most
 * one type, and register and delete change both maps under one monitor. signal takes a copy of the
 * listeners for the batch's type and hands all of them the document contents through a
 * BatchProcessor. It then dispatches exactly one notification: parse failure, no listeners, failed
 * delivery or success. That notification is built by a NotificationsFactory wired to the
 * DocStatusNotifier's failure and success callbacks.
 */
package com.zenrelor.agent.sap.impl;

import com.zenrelor.agent.sap.IDocListener;
import com.zenrelor.agent.sap.impl.action.BatchProcessor;
import com.zenrelor.agent.sap.impl.action.Result;
import com.zenrelor.agent.sap.impl.doc.TypeIdentity;
import com.zenrelor.agent.sap.impl.doc.receive.Document;
import com.zenrelor.agent.sap.impl.doc.receive.DocumentsBatch;
import com.zenrelor.agent.sap.impl.notify.Notification;
import com.zenrelor.agent.sap.impl.notify.NotificationsFactory;
import com.zenrelor.agent.sap.impl.util.CollectionUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DocListenersHub {
  private static final Logger LOG =
      LoggerFactory.getLogger(DocListenersHub.class);

  /**
   * Guards both maps as one unit, so an id's reverse entry and its listener entry change together
   * and readers copy an inner map without seeing a half-done registration.
   */
  private final Object registrationMonitor = new Object();
  /**
   * The inner maps are plain HashMaps that register, delete and listenersOf change or copy only
   * while holding registrationMonitor; the outer ConcurrentHashMap allows lookups without the
   * lock.
   */
  private final Map<String, Map<String, IDocListener>> documentTypeToListenersMap = new ConcurrentHashMap<>();
  /**
   * Reverse index that lets delete find a subscription's type and lets register move an id that is
   * registered again under another type.
   */
  private final Map<String, String> subscriptionIdToDocumentType = new ConcurrentHashMap<>();

  private final String profileName;
  private final NotificationsFactory notifications;

  public DocListenersHub(final String profileName, final DocStatusNotifier notifier) {
    this.profileName = profileName;
    this.notifications = new NotificationsFactory(LOG, notifier::onFailure, notifier::onSuccess);
  }

  /**
   * The body arrives wrapped in a Result, so a batch that failed to parse still reaches this
   * method and is reported using only its header.
   */
  public void signal(final DocumentsBatch docBatch) {
    final Result<DocumentsBatch.Body> resultBody = docBatch.body();
    final DocumentsBatch.Header header = docBatch.header();
    LOG.debug("[{}] Processing {}", profileName, header.description());

    final Notification n;
    if (resultBody.isSuccess()) {
      final DocumentsBatch.Body body = resultBody.value();
      final Map<String, IDocListener> listeners = listenersOf(body.type());
      if (listeners.isEmpty()) {
        n = notifications.noListeners(header, body.type());
      } else {
        // Every listener receives the contents of all documents in the batch in a single call; any
        // nonzero errorCount in the completion selects failedBatchDeliver instead of success.
        BatchProcessor.Completion completion =
            new BatchProcessor<>(listeners.values())
                .execute(x -> x.onIDocChange("", body.documents().stream().map(Document::content).toList()) );
        if (completion.errorCount() == 0) {
          n = notifications.success(header, completion.totalCount());
        } else {
          n = notifications.failedBatchDeliver(header, completion);
        }
      }
    } else {
      n = notifications.failedBatchParse(header, resultBody.exception());
    }

    n.dispatch();
  }

  /**
   * Returns a HashMap copy made under the monitor, so signal iterates a snapshot that later
   * register or delete calls cannot change; an unknown type or a type whose listeners were all
   * deleted yields an immutable empty map.
   */
  private Map<String, IDocListener> listenersOf(final TypeIdentity type) {
    final Map<String, IDocListener> listeners =
        documentTypeToListenersMap.get(type.fullyQualifiedName());
    synchronized (registrationMonitor) {
      return listeners != null && !listeners.isEmpty() ? new HashMap<>(listeners) : Map.of();
    }
  }

  /**
   * Registering an id again under the same type replaces its listener and logs a warning;
   * registering it under a different type also removes it from the old type's map, so an id keeps
   * one listener overall. For example, id S1 registered for type A and then for type B ends up
   * only under B.
   */
  public void register(final String documentType, final String subscriptionId,
      final IDocListener listener) {
    synchronized (registrationMonitor) {
      final IDocListener prevListener = documentTypeToListenersMap
          .computeIfAbsent(documentType, x -> new HashMap<>())
          .put(subscriptionId, listener);
      if (prevListener != null) {
        LOG.warn("[{}] Duplicate listener [type={}, id={}] was found and " +
                "OVERRIDDEN by new subscription",
            profileName, documentType, subscriptionId);
      }
      final String previousType = subscriptionIdToDocumentType.put(subscriptionId, documentType);
      if (previousType != null && !previousType.equals(documentType)) {
        documentTypeToListenersMap.get(previousType).remove(subscriptionId);
      }
    }
    LOG.info("[{}] Register listener [type={}, id={}]",
        profileName, documentType, subscriptionId);
    debugPeekAllListeners();
  }

  /**
   * Throws IllegalStateException when the id was never registered or was already deleted. If the
   * type has no inner map, computeIfAbsent creates an empty one, so the removal returns null and
   * the second exception is thrown. The reverse entry is dropped only after the listener removal
   * succeeded.
   */
  public void delete(String subscriptionId) {
    synchronized (registrationMonitor) {
      final String documentType = subscriptionIdToDocumentType.get(subscriptionId);
      if (documentType == null) {
        String msg = "Attempt to delete IDoc listener failed: unknown [id=%s]"
            .formatted(subscriptionId);
        throw new IllegalStateException(msg);
      }
      final IDocListener removedListener = documentTypeToListenersMap
          .computeIfAbsent(documentType, x -> new HashMap<>())
          .remove(subscriptionId);
      if (removedListener == null) {
        String msg = "Attempt to delete IDoc listener failed: listener [type=%s, id=%s] is not found."
            .formatted(documentType, subscriptionId);
        throw new IllegalStateException(msg);
      }
      subscriptionIdToDocumentType.remove(subscriptionId);
      LOG.info("[{}] Delete listener [type={}, id={}]",
          profileName, documentType, subscriptionId);
    }
    debugPeekAllListeners();
  }

  private void debugPeekAllListeners() {
    // Returning early avoids rendering the whole listener map into a string unless debug output is
    // on.
    if (!LOG.isDebugEnabled()) return;
    LOG.debug("[{}] All listeners: {}",
        profileName, CollectionUtil.prettyString(documentTypeToListenersMap));
  }

}
