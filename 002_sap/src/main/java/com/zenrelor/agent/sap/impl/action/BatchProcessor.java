package com.zenrelor.agent.sap.impl.action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

/**
 * Applies an action to every item and collects the failures instead of stopping at the first one.
 */
public final class BatchProcessor<T> {
  private final Collection<T> items;

  public BatchProcessor(Collection<T> items) {
    this.items = items;
  }

  public Completion execute(Consumer<T> consumer) {
    var errors = new ArrayList<Exception>(1);
    var count = 0;
    for (var item : items) {
      try {
        // Counted before the call so a throwing item still adds to the total. With 3 items and one
        // failure the message reads "Total 3; Failed 1; Succeeded 2".
        count += 1;
        consumer.accept(item);
      } catch (Exception e) {
        errors.add(e);
      }
    }
    final CompletionException completionException;
    if (errors.isEmpty()) {
      completionException = null;
    }
    else {
      final var errCount = errors.size();
      final var msg = "Total %s; Failed %s; Succeeded %s".formatted(count, errCount, count - errCount);
      final Iterator<Exception> errIterator = errors.iterator();
      // The first failure becomes the cause and later ones are attached as suppressed. next()
      // cannot fail here because this branch runs only when the list is non-empty.
      completionException = new CompletionException(msg, errIterator.next());
      while (errIterator.hasNext()) {
        completionException.addSuppressed(errIterator.next());
      }
    }
    return new Completion(count, errors.size(), completionException);
  }

  /**
   * Result reference.
   *
   * @param totalCount Total processed items.
   * @param errorCount Total failed items.
   * @param exception  Is <code>null</code> if {@link #errorCount} is <code>0</code>.
   */
  public record Completion(int totalCount, int errorCount, CompletionException exception) {
  }
}
