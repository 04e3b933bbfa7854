/*
 * create returns a receiver that rejects subscriptions when the destination has no program ID.
 * Otherwise it wires a DocListenersHub into a DocHandler. The enabled receiver counts distinct
 * live subscription IDs, starting the handler when the count goes from zero to one and stopping it
 * when it returns to zero.
 */
package com.zenrelor.agent.sap.impl.doc;

import com.zenrelor.agent.sap.DestinationConfig;
import com.zenrelor.agent.sap.DocListener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Resource lifecycle manager for particular API provider.
 * Starts the handler with the first subscription and stops it when the last one is gone.
 */
public interface DocReceiver {
  /**
   * Shuts down handler if it is active.
   */
  void close();

  void subscribe(String documentType, String subscriptionId, DocListener listener);

  void unsubscribe(String subscriptionId);

  static DocReceiver create(String profileName, DestinationConfig destConf, DocSchemaProvider docSchemaProvider, DocStatusNotifier docStatusNotifier) {
    if (destConf.getProgramId() == null) {
      return new DocReceiverDisabled();
    }
    final var docListenersHub = new DocListenersHub(profileName, docStatusNotifier);
    final var docHandler = new DocHandler(profileName, destConf, docSchemaProvider, docListenersHub);
    return new DocReceiverEnabled(docListenersHub, docHandler);
  }

  final class DocReceiverEnabled implements DocReceiver {
    private final DocHandler docHandler;
    private final DocListenersHub docListenersHub;
    private final AtomicInteger activeCount = new AtomicInteger(0);
    /**
     * Ids of live subscriptions, so that re-subscribing with an existing id is counted once.
     */
    private final Set<String> activeIds = ConcurrentHashMap.newKeySet();

    DocReceiverEnabled(DocListenersHub docListenersHub, DocHandler docHandler) {
      this.docListenersHub = docListenersHub;
      this.docHandler = docHandler;
    }

    @Override
    public void close() {
      // Stops only when something is active, so closing a receiver that never started does not
      // call stop on the handler.
      if (activeCount.get() > 0) {
        activeCount.set(0);
        activeIds.clear();
        docHandler.stop();
      }
    }

    @Override
    public void subscribe(String documentType, String subscriptionId, DocListener listener) {
      docListenersHub.register(documentType, subscriptionId, listener);
      // Registration comes first, and the count rises only for an ID not yet active. Example:
      // subscribe s1 gives count 1 and the handler starts, s1 again changes nothing, and s2 gives
      // 2. Unsubscribing s1 gives 1, and s2 gives 0, which stops the handler.
      if (activeIds.add(subscriptionId) && activeCount.incrementAndGet() == 1) {
        docHandler.start();
      }
    }

    @Override
    public void unsubscribe(String subscriptionId) {
      // delete throws for an unknown ID before the counter is touched, so a bad unsubscribe does
      // not lower the count.
      docListenersHub.delete(subscriptionId);
      activeIds.remove(subscriptionId);
      if (activeCount.decrementAndGet() == 0) {
        docHandler.stop();
      }
    }

  }
  
  /**
   * Used when no program ID is configured: close does nothing and both subscription methods throw.
   */
  record DocReceiverDisabled() implements DocReceiver {

    @Override
    public void close() {
    }

    @Override
    public void subscribe(String documentType, String subscriptionId, DocListener listener) {
      throw new UnsupportedOperationException("IDoc subscriptions are not supported without a ProgramId");
    }

    @Override
    public void unsubscribe(String subscriptionId) {
      throw new UnsupportedOperationException("IDoc subscriptions are not supported without a ProgramId");
    }
    
  }

}
