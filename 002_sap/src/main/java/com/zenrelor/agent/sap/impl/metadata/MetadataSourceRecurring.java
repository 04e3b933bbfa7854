/*
 * Fetches a value from a supplier on a separate thread with a time limit, and notifies a listener
 * when the value's hash differs from the previous fetch. fetch runs getWithTimeout through the
 * label's time tracker, then compares Objects.hash of the result with lastHash, the only state
 * kept between calls.
 */
package com.zenrelor.agent.sap.impl.metadata;

import com.zenrelor.agent.sap.impl.action.ThrowingSupplier;
import com.zenrelor.agent.sap.impl.util.TimeTracker;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

final class MetadataSourceRecurring<T> implements MetadataSource<T> {

  private final String label;
  private final ThrowingSupplier<T> supplier;
  private final Consumer<T> onResultChange;
  private final Duration maxInvocationDuration;
  private final TimeTracker timeTracker;

  /**
   * Null until the first fetch, so the first result always reaches onResultChange, because a
   * non-null Integer never equals null.
   */
  private Integer lastHash = null;

  MetadataSourceRecurring(String label, ThrowingSupplier<T> supplier, Consumer<T> onResultChange) {
    this(label, supplier, onResultChange, Duration.ofSeconds(30));
  }

  MetadataSourceRecurring(
      String label,
      ThrowingSupplier<T> supplier,
      Consumer<T> onResultChange,
      Duration maxInvocationDuration
  ) {
    this.label = label;
    this.supplier = supplier;
    this.onResultChange = onResultChange;
    this.maxInvocationDuration = maxInvocationDuration;

    timeTracker = new TimeTracker(label);
  }

  @Override
  public T fetch() {
    T v = timeTracker.getAndMeasureTime(this::getWithTimeout);
    // Objects.hash wraps v in a one-element array, so a null value hashes to 31 rather than
    // throwing; a new value whose hash equals the last one is not reported.
    Integer valueHash = Objects.hash(v);
    if (!valueHash.equals(lastHash)) {
      onResultChange.accept(v);
      lastHash = valueHash;
    }
    return v;
  }

  private T getWithTimeout() {
    CompletableFuture<T> f = CompletableFuture
        .supplyAsync(() -> {
          try {
            return supplier.get();
          } catch (Exception e) {
            // Checked supplier exceptions cannot leave the lambda, so they are wrapped here, and
            // get then reports the original exception as the ExecutionException cause.
            throw new CompletionException(e);
          }
        })
        .orTimeout(maxInvocationDuration.toMillis(), TimeUnit.MILLISECONDS);
    try {
      return f.get();
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      // orTimeout completes the future with a TimeoutException once the limit passes, and get
      // reports it as the ExecutionException cause.
      if (cause instanceof TimeoutException) {
        throw new IllegalStateException(
            "Failed to fetch " + label + " due to timeout after " + maxInvocationDuration);
      }
      throw new IllegalStateException("Failed to fetch " + label, cause);
    }
  }

}
