/*
 * Keeps a live set of containers in step with a list of seeds that is read again and again. Each
 * refresh destroys containers whose identity key no longer appears among the seeds, then starts
 * one container for each new key. start schedules consumeFrom at a fixed rate on the executor, and
 * consumeFrom passes a present seed list to updateState. stop submits one last update with an
 * empty list, so every tracked container is destroyed before the executor shuts down.
 * activeInstances is the state these calls share, and started makes start succeed once and lets
 * stop act only after a start.
 */
package com.zenrelor.agent.utils;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains a collection of containers, matching given seed data.
 *
 * @param <T> container generic type
 * @param <S> seed generic type
 */
public class ContainersKeeper<T, S> {
  private static final Logger LOG = LoggerFactory.getLogger(ContainersKeeper.class);
  /**
   * Maps the identityKeyGet value of a seed to the container started for it; a key is removed as
   * soon as it is chosen for eviction, before its container is destroyed.
   */
  private final ConcurrentHashMap<String, T> activeInstances = new ConcurrentHashMap<>();
  private final Function<S, T> startNewContainer;
  private final Consumer<T> destroyContainer;
  private final Function<S, String> identityKeyGet;
  private final ScheduledExecutorService executorService;
  /**
   * Flips to true in start and back in stop; compareAndSet lets each transition happen at most
   * once for each cycle.
   */
  private final AtomicBoolean started = new AtomicBoolean(false);

  protected ContainersKeeper(
      Function<S, T> startNewContainer,
      Consumer<T> destroyContainer,
      Function<S, String> identityKeyGet,
      String name) {
    // The default executor has a single daemon thread, so refreshes and the final cleanup run one
    // after another and never keep the JVM alive.
    this(startNewContainer, destroyContainer, identityKeyGet, defaultExecutor(name));
  }

  protected ContainersKeeper(
      Function<S, T> startNewContainer,
      Consumer<T> destroyContainer,
      Function<S, String> identityKeyGet,
      ScheduledExecutorService executorService) {
    this.startNewContainer = startNewContainer;
    this.destroyContainer = destroyContainer;
    this.identityKeyGet = identityKeyGet;
    this.executorService = executorService;
  }

  /**
   * Cleanup all containers and shutdown the internal executor.
   */
  public void stop() {
    if (started.compareAndSet(true, false)) {
      // With the single-thread default executor, this empty update runs after any refresh already
      // in progress rather than alongside it; shutdownAndAwaitTermination then waits up to 5
      // seconds in total.
      executorService.submit(() -> updateState(List.of()));
      MoreExecutors.shutdownAndAwaitTermination(executorService, 5, TimeUnit.SECONDS);
    }
  }

  /**
   * Initially start the management tasks.
   *
   * @param refreshRate period for updating the containers
   * @param currentSeedsSupplier supplies the current set of seeds
   */
  public void start(Duration refreshRate, Supplier<Optional<List<S>>> currentSeedsSupplier) {
    // A second start throws instead of scheduling a second refresh loop.
    if (!started.compareAndSet(false, true)) {
      throw new IllegalStateException("Attempt to start this instance multiple times");
    }
    // The first refresh runs at once and then every refreshRate; a rate under one millisecond
    // truncates to 0 ms, which scheduleAtFixedRate rejects.
    executorService.scheduleAtFixedRate(
        () -> {
          try {
            // Exceptions are caught because one escaping a scheduleAtFixedRate task would suppress
            // all its later runs.
            consumeFrom(currentSeedsSupplier);
          } catch (Exception e) {
            LOG.warn("Failed to refresh state", e);
          }
        },
        0,
        refreshRate.toMillis(),
        TimeUnit.MILLISECONDS);
  }

  public boolean isAlive() {
    // True only between start and stop, and only while the executor has not fully terminated.
    return started.get() && !executorService.isTerminated();
  }

  /**
   * An empty Optional leaves all containers untouched, whereas an empty list destroys them all.
   */
  void consumeFrom(Supplier<Optional<List<S>>> currentSeedsSupplier) {
    currentSeedsSupplier.get().ifPresent(this::updateState);
  }

  private void updateState(Collection<S> relevantSeeds) {
    // remove no longer relevant instances
    final Sets.SetView<String> candidatesForEviction =
        Sets.difference(
            activeInstances.keySet(),
            relevantSeeds.stream().map(identityKeyGet).collect(Collectors.toUnmodifiableSet()));
    // Each evicted key is removed from activeInstances while it is collected, so a failing destroy
    // below does not keep it tracked.
    Map<String, T> obsoleteInstances =
        candidatesForEviction.stream()
            .collect(Collectors.toUnmodifiableMap(Function.identity(), activeInstances::remove));
    // If any destroy fails, this throws after trying all of them; the start loop below is then
    // skipped and new seeds are picked up on the next refresh.
    destroyAll(obsoleteInstances);

    // make sure that all new seeds are reflected in updated set
    for (S seed : relevantSeeds) {
      String key = identityKeyGet.apply(seed);
      // computeIfAbsent starts a container only for a key not yet present, so seeds sharing a key
      // yield one container and existing containers are kept; if startNewContainer throws, no
      // entry is added and the remaining seeds wait for the next refresh.
      activeInstances.computeIfAbsent(
          key,
          k -> {
            LOG.info("New container for {}", seed);
            return startNewContainer.apply(seed);
          });
    }
  }

  private void destroyAll(Map<String, T> containers) {
    // Failures are collected so that one failing destroy does not stop the others.
    ArrayList<Exception> exceptions = new ArrayList<>(1);
    containers.forEach(
        (key, container) -> {
          LOG.info("Destroying container {}", key);
          try {
            destroyContainer.accept(container);
          } catch (Exception e) {
            exceptions.add(e);
          }
        });
    if (!exceptions.isEmpty()) {
      // E.g. with 3 containers of which 2 fail, the message says 2 of 3 and both exceptions are
      // attached as suppressed.
      RuntimeException failure =
          new RuntimeException(
              "Some containers (%s of %s) failed to get destroyed"
                  .formatted(exceptions.size(), containers.size()));
      exceptions.forEach(failure::addSuppressed);
      throw failure;
    }
  }

  private static ScheduledExecutorService defaultExecutor(String threadNamePrefix) {
    ThreadFactory threadFactory =
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat(threadNamePrefix + "-%d").build();
    return Executors.newScheduledThreadPool(1, threadFactory);
  }
}
