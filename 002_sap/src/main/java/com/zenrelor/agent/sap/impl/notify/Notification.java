/*
 * Deferred action whose side effects happen only when dispatch is called.
 */
package com.zenrelor.agent.sap.impl.notify;

@FunctionalInterface
public interface Notification {

  void dispatch();
}
