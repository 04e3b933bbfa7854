package com.zenrelor.agent.sap.impl.util;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * Invokes the delegate at first access and preserves the result for subsequent invocations.
 */
public final class CachedSupplier<T> implements Supplier<T> {

  private final AtomicReference<T> cached = new AtomicReference<>();
  private final Supplier<T> supplier;

  public CachedSupplier(final Supplier<T> supplier) {
    this.supplier = Objects.requireNonNull(supplier, "supplier");
  }

  @Override
  public T get() {
    var value = cached.get();
    // Under contention the supplier may run more than once; only the first stored value is kept,
    // and every caller returns it.
    if (value == null) {
      // Null is refused because null marks "not computed yet".
      value = Objects.requireNonNull(supplier.get(), "supplier returned null");
      cached.compareAndSet(null, value);
      value = cached.get(); // reflect a concurrently set value
    }
    return value;
  }

}
