package com.zenrelor.agent.sap.impl.metadata.remote;

import com.sap.conn.jco.JCoDestination;

import java.util.function.Function;

/**
 * Locates required data in remote structures
 *
 * @param <T> the structure format
 */
public interface Locator<T> extends Function<JCoDestination, T> {

  /**
   * Each implementation here runs its remote query on every call against the given destination.
   */
  @Override
  T apply(JCoDestination destination);

}
