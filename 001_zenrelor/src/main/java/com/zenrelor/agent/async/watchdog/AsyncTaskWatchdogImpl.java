/*
 * Watches registered asynchronous tasks and logs those still unfinished after their alarm timeout,
 * adding the worker thread's current stack trace when a worker is assigned. register appends to a
 * bounded queue and drops the task with a warning when the queue is full. afterPropertiesSet must
 * run to start the single daemon scheduler thread, which scans the queue every interval; destroy
 * stops it. Finished tasks are logged once and dropped, while stuck tasks stay queued and are
 * reported again on every scan until they finish.
 */
package com.zenrelor.agent.async.watchdog;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public final class AsyncTaskWatchdogImpl
    implements AsyncTaskWatchdog, InitializingBean, DisposableBean {

    /**
     * alarmAfter is an absolute deadline: the registration time plus the alarm timeout.
     */
    private record AsyncTaskEnvelope(Instant alarmAfter, WatchdogTask task) {}

    private static final Logger LOG = LoggerFactory.getLogger(AsyncTaskWatchdogImpl.class);
    private final Duration interval;
    private final ScheduledExecutorService scheduler;
    private final BlockingQueue<AsyncTaskEnvelope> tasks;

    public AsyncTaskWatchdogImpl(Duration interval, int maxTasks) {
        this.interval = interval;
        this.scheduler =
            new ScheduledThreadPoolExecutor(
                1,
                new ThreadFactoryBuilder()
                    .setDaemon(true)
                    .setNameFormat("async-task-watchdog")
                    .build()
            );
        // Fixed capacity; ArrayBlockingQueue rejects a maxTasks below 1 with
        // IllegalArgumentException.
        this.tasks = new ArrayBlockingQueue<>(maxTasks);
    }

    private void detectStuckTasks() {
        if (!tasks.isEmpty()) {
            LOG.debug("Analysing {} registered tasks", tasks.size());
        }
        // The queue iterator is weakly consistent, so tasks registered during the scan do not
        // break it, and its remove drops finished entries in place.
        Iterator<AsyncTaskEnvelope> taskIterator = tasks.iterator();
        while (taskIterator.hasNext()) {
            AsyncTaskEnvelope taskEnvelope = taskIterator.next();
            WatchdogTask task = taskEnvelope.task();
            LOG.trace("Checking task '{}' with alarm after {}", task.id(), taskEnvelope.alarmAfter);
            Instant createdOn = task.createdOn();
            Instant finishedAt = task.finishedAt().orElse(null);
            // Each task is compared with a fresh time: a task registered at t=0 with a 5 s timeout
            // needs an alarm on any scan after t=5 s.
            Instant now = Instant.now();
            boolean needAlarm = now.isAfter(taskEnvelope.alarmAfter);
            if (finishedAt != null) {
                // A finish after the deadline is logged at INFO, so late completions show up
                // without debug logging.
                Level level = needAlarm ? Level.INFO : Level.DEBUG;
                LOG
                    .atLevel(level)
                    .addArgument(task.id())
                    .addArgument(Duration.between(createdOn, finishedAt))
                    .setMessage("Task '{}' has been finished, elapsed {} in total, stop tracking")
                    .log();
                taskIterator.remove();
                continue;
            }
            if (!needAlarm) {
                // Task did not timeout yet, no need to perform analysis.
                continue;
            }
            // Time in queue runs from createdOn to assignment, and time on the worker runs from
            // assignment to now. Frames are joined with a tab-indented at prefix, so the first
            // frame has none.
            WatchdogTask.Worker worker = task.worker().orElse(null);
            if (worker != null) {
                LOG.warn(
                    "Task '{}' stuck, elapsed {} in queue, elapsed {} on worker {}:\n{}",
                    task.id(),
                    Duration.between(createdOn, worker.assignedAt()),
                    Duration.between(worker.assignedAt(), now),
                    worker.thread(),
                    Stream
                        .of(worker.thread().getStackTrace())
                        .map(StackTraceElement::toString)
                        .collect(Collectors.joining("\n\tat "))
                );
            } else {
                // Without a worker, the whole age since createdOn counts as queue time.
                LOG.warn(
                    "Task '{}' stuck, elapsed {} in queue, no worker yet",
                    task.id(),
                    Duration.between(createdOn, now)
                );
            }
        }
    }

    @Override
    public void register(WatchdogTask task, Duration alarmTimeout) {
        // offer does not block, so register never stalls the caller; on a full queue the task goes
        // untracked, leaving only the warning.
        if (!tasks.offer(new AsyncTaskEnvelope(Instant.now().plus(alarmTimeout), task))) {
            LOG.warn("Cannot register task '{}', queue is full", task.id());
        }
    }

    @Override
    public void afterPropertiesSet() {
        // The first scan comes one interval after startup; the interval must convert to a positive
        // number of milliseconds, or scheduling fails with IllegalArgumentException.
        scheduler.scheduleAtFixedRate(
            () -> {
                try {
                    detectStuckTasks();
                } catch (Exception e) {
                    // Failure while checking on tasks should not stop the scheduler.
                    LOG.warn("Failed to detect stuck tasks", e);
                }
            },
            interval.toMillis(),
            interval.toMillis(),
            TimeUnit.MILLISECONDS
        );
    }

    @Override
    public void destroy() throws Exception {
        // shutdownNow cancels the periodic scan, so queued tasks are not reported again.
        scheduler.shutdownNow();
    }
}
