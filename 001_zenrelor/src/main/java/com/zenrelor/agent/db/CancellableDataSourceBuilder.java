/*
 * Creates CancellableDataSource wrappers around one shared DataSource, either with a cancellation
 * consumer or with null in its place. destroy closes the shared source when it is Closeable.
 */
package com.zenrelor.agent.db;

import java.io.Closeable;
import java.io.IOException;
import java.util.function.Consumer;

import javax.sql.DataSource;

final class CancellableDataSourceBuilder {
  private final DataSource ds;

  CancellableDataSourceBuilder(DataSource ds) {
    this.ds = ds;
  }

  public CancellableDataSource build(Consumer<Runnable> cancellationConsumer) {
    return new CancellableDataSource(ds, cancellationConsumer);
  }

  public CancellableDataSource build() {
    return new CancellableDataSource(ds, null);
  }

  /**
   * This affects every wrapper built here, since they all share the same source; a source that is
   * not Closeable is left open.
   */
  public void destroy() throws IOException {
    if (ds instanceof Closeable closeable)
      closeable.close();
  }
}
