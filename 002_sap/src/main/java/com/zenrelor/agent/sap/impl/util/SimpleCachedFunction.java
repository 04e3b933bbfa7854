package com.zenrelor.agent.sap.impl.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * If information of a function (argument, returned value) is immutable,
 * then it's possible to keep the expensive calculations in a cache to return the previously calculated result.
 */
public class SimpleCachedFunction<A, B> implements Function<A, B> {

  private final Map<A, B> cache;
  private final Function<A, B> function;

  /**
   * Lets the caller choose the cache map; the default HashMap is not thread-safe.
   */
  SimpleCachedFunction(Function<A, B> function, Map<A, B> cache) {
    this.cache = cache;
    this.function = function;
  }

  public SimpleCachedFunction(Function<A, B> function) {
    this(function, new HashMap<>());
  }

  @Override
  public B apply(A input) {
    // Null results are not stored and are recomputed on every call; the function must not use this
    // cache itself.
    return cache.computeIfAbsent(input, function);
  }
}
