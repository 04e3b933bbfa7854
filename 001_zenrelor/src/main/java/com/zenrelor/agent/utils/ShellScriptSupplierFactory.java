/*
 * Turns the properties under one prefix into a shell-script supplier. SupplierParams reads the
 * script path, environment, timeout and cache settings, and the timeout defaults to 5 seconds.
 * When a cache duration is set, the supplier is wrapped so one result is reused until that many
 * seconds pass. Every supplier built here reads process output on the executor given to the
 * constructor.
 */
package com.zenrelor.agent.utils;

import com.google.common.base.Suppliers;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class ShellScriptSupplierFactory implements DynamicTemplateSupplierFactory {

  private static final long DEFAULT_TIMEOUT_SECONDS = 5;
  private final ExecutorService executor;

  public ShellScriptSupplierFactory(ExecutorService executor) {
    this.executor = executor;
  }

  @Override
  public Supplier<String> create(String keyPrefix, Map<String, Object> properties) {
    final SupplierParams params = new SupplierParams(keyPrefix, properties);
    Duration timeout = params.timeout().orElse(Duration.ofSeconds(DEFAULT_TIMEOUT_SECONDS));
    final ShellScriptSupplier sup =
        new ShellScriptSupplier(params.scriptPath(), params.env(), timeout, executor);
    final Optional<Duration> cache = params.cache();
    return cache.map(duration -> memoizing(sup, duration)).orElse(sup);
  }

  private static Supplier<String> memoizing(Supplier<String> sup, Duration duration) {
    // Guava recomputes the value once the duration has passed since it was last computed, and a
    // call that throws stores nothing.
    return Suppliers.memoizeWithExpiration(sup::get, duration.getSeconds(), TimeUnit.SECONDS);
  }
}
