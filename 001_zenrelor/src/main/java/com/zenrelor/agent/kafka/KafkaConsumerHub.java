/*
 * Runs one consumer thread per Kafka subscription; SubscriptionContainers calls spawnNewContainer
 * and destroyContainer as it re-reads the subscription list every refreshRate (15 s by default). A
 * subscription with trigger type "regular" gets a WakeupTriggerThread, which only detects new
 * messages and pings the webhook's wakeup endpoint. Any other subscription gets a
 * BackgroundPollingThread, which polls batches, posts them to the webhook and commits offsets.
 * Both share the loop in BaseKafkaThread: build a consumer, set it up, iterate until stopped or
 * failed, close it, and rebuild after one second. Stopping sets a volatile flag, waits, then
 * interrupts.
 */
package com.zenrelor.agent.kafka;

import com.zenrelor.agent.config.ServiceProfileFactory;
import com.zenrelor.agent.http.WebhookSend;
import com.zenrelor.agent.subscription.SubscriptionContainers;
import com.zenrelor.agent.subscription.SubscriptionList;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.IsolationLevel;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.InterruptException;
import org.apache.kafka.common.errors.RetriableException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.Lifecycle;

public class KafkaConsumerHub implements Lifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(KafkaConsumerHub.class);

    /**
     * Delivery attempts per polled batch before the background consumer is torn down and rebuilt.
     */
    private final static int WEBHOOK_RETRIES = 5;
    /**
     * Poll timeout for background consumers, and the default sleep between wakeup-trigger
     * iterations.
     */
    private final static int POLLING_TIME_MS = 3000;

    private final SubscriptionContainers<BaseKafkaThread, KafkaSubscription> containers;
    /**
     * Every consumer thread spawned by this hub is created in this group.
     */
    private final ThreadGroup threadGroup = new ThreadGroup("kafka");
    private final SubscriptionList<KafkaSubscription> subscriptionList;
    private final ServiceProfileFactory<KafkaConnectionProfile> connector;
    private final WebhookSend webhook;
    /**
     * Shared registry where wakeup-trigger threads publish their live consumer per subscription
     * while it is open.
     */
    private final ConsumerRegistry<ZenrelorKafkaConsumer<Object, Object>> consumers;

    /**
     * Interval handed to containers.start for re-reading the subscription list.
     */
    private final Duration refreshRate;
    /**
     * Sleep between WakeupTriggerThread iterations; background polling uses POLLING_TIME_MS
     * instead.
     */
    private final Duration pollingRate;

    public KafkaConsumerHub(
            SubscriptionList<KafkaSubscription> subscriptionList,
            ServiceProfileFactory<KafkaConnectionProfile> connector,
            WebhookSend webhook,
            ConsumerRegistry<ZenrelorKafkaConsumer<Object, Object>> consumers
    ) {
        this(subscriptionList, connector, webhook, consumers,
                Duration.ofSeconds(15),
                Duration.ofMillis(POLLING_TIME_MS)
        );
    }

    public KafkaConsumerHub(
            SubscriptionList<KafkaSubscription> subscriptionList,
            ServiceProfileFactory<KafkaConnectionProfile> connector,
            WebhookSend webhook,
            ConsumerRegistry<ZenrelorKafkaConsumer<Object, Object>> consumers,
            Duration refreshRate,
            Duration pollingRate
    ) {
        this.subscriptionList = subscriptionList;
        this.connector = connector;
        this.webhook = webhook;
        this.consumers = consumers;
        containers = new SubscriptionContainers<>(
                this::spawnNewContainer,
                this::destroyContainer,
                "Kafka-receiver"
        );
        this.refreshRate = refreshRate;
        this.pollingRate = pollingRate;
    }

    /**
     * The key is profile, topic and group, and it also names the thread; the thread is started
     * before it is handed to the containers.
     */
    private BaseKafkaThread spawnNewContainer(KafkaSubscription subscription) {
        TopicKey key = new TopicKey(subscription);
        BaseKafkaThread t = "regular".equalsIgnoreCase(subscription.triggerType())
                ? new WakeupTriggerThread(threadGroup, subscription, key, pollingRate)
                : new BackgroundPollingThread(threadGroup, subscription, key);
        t.start();
        return t;
    }

    /**
     * The supplier never asks to break early, so shutdown waits its full period (31 × 100 ms,
     * about 3.1 s) and then interrupts the thread if it is still alive.
     */
    protected void destroyContainer(BaseKafkaThread t) {
        t.shutdown(() -> false);
    }

    /**
     * Called after each setup with the fresh consumer; empty here, so a subclass can attach extra
     * behaviour.
     */
    protected void afterSetup(ZenrelorKafkaConsumer<Object, Object> consumer, KafkaSubscription subscription) {}

    /**
     * Exceptions from webhook.send propagate to BackgroundPollingThread, which counts each one as
     * a failed attempt.
     */
    protected void sendPayload(KafkaSubscription subscription, List<KafkaRecord> payload) {
        LOG.debug("Sending Kafka messages ({}) to webhook: {}", payload.size(), subscription.url());
        webhook.send(subscription.url(), payload);
    }

    /**
     * Exceptions from here are caught and logged by WakeupTriggerThread, so a failing webhook
     * never stops that thread.
     */
    protected void wakeup(KafkaSubscription subscription) {
        LOG.debug("Waking up recipe trigger for flow_id={}", subscription.flowId());
        webhook.wakeup(subscription.url());
    }

    public boolean isRunning() {
        return containers.isAlive();
    }

    @Override
    public void start() {
        containers.start(refreshRate, subscriptionList);
    }

    @Override
    public void stop() {
        containers.stop();
    }

    /**
     * Identifies a consumer; toString joins the parts with "|", so profile main, topic orders and
     * group g1 give the thread name "kafka-main|orders|g1".
     */
    public record TopicKey(String profile, String topic, String groupId) {

        public TopicKey(KafkaSubscription s) {
            this(s.profile(), s.topic(), s.consumerGroupId());
        }

        @Override
        public String toString() {
            return profile + "|" + topic + "|" + groupId;
        }
    }

    /**
     * Protected, so a subclass can supply a different Consumer implementation for the given
     * config.
     */
    protected Consumer<Object, Object> newKafkaConsumer(Map<String, Object> config) {
        return new KafkaConsumer<>(config);
    }

    abstract class BaseKafkaThread extends Thread {
        protected final KafkaSubscription subscription;
        protected final TopicKey key;
        /**
         * Volatile because shutdown sets it from another thread while the loops read it.
         */
        protected volatile boolean stopping = false;

        public BaseKafkaThread(ThreadGroup group, KafkaSubscription subscription, TopicKey key) {
            super(group, "kafka-" + key);
            this.subscription = subscription;
            this.key = key;
        }

        @Override
        public void run() {
            LOG.debug("Started Kafka consumer thread: {}", key);
            LOG.debug("Subscription: {}", subscription);
            // Resolved once per thread; every consumer rebuilt after a restart reuses this
            // profile's config.
            KafkaConnectionProfile connection = connector.profile(subscription.profile());
            try {
                // Each pass builds a fresh consumer; a RetriableException or a false return from
                // runLoopIteration leads to a rebuild, while any other exception ends the thread.
                while (!stopping) {
                    ZenrelorKafkaConsumer<Object, Object> consumer = newZenrelorConsumer(subscription, connection.getConfig());
                    try {
                        setup(consumer);
                        afterSetup(consumer, subscription);
                        while (!stopping && runLoopIteration(connection, consumer)) {}
                    } catch (RetriableException e) {
                        LOG.warn("Consumer transient error: " + e + ". Consumer restarting.");
                    } finally {
                        LOG.info("Closing Kafka consumer: {}", key);
                        if (consumer != null) {
                            try {
                                consumer.close();
                            } catch (Exception e) {
                                LOG.warn("Error closing consumer: {}", e.getMessage());
                            }
                        }
                        cleanup();
                    }
                    if (!stopping) {
                        // One-second pause between rebuilds, so a broker that keeps failing is not
                        // hit in a tight loop.
                        Thread.sleep(1000);
                    }
                }
                LOG.debug("Kafka consumer thread stopped: {}", key);
            } catch (InterruptException | InterruptedException e) {
                LOG.warn("Kafka consumer thread interrupted: {}", key);
            } catch (Exception e) {
                LOG.error("Unexpected failure in Kafka consumer thread: {}", key, e);
            }
        }

        protected abstract void setup(ZenrelorKafkaConsumer<Object, Object> consumer);

        protected abstract boolean runLoopIteration(KafkaConnectionProfile connection, ZenrelorKafkaConsumer<Object, Object> consumer) throws InterruptedException;

        protected abstract void cleanup();

        /**
         * Polls isAlive every 100 ms up to 31 times. It returns false early only when shouldBreak
         * says so, leaving the thread running with no interrupt. Otherwise it interrupts a thread
         * that is still alive and returns true, which does not mean the thread has already exited.
         */
        public boolean shutdown(Supplier<Boolean> shouldBreak) {
            LOG.debug("Stopping Kafka consumer thread: {}", key);
            this.stopping = true;
            int maxRetries = 31;
            try {
                for (int i = 0; i < maxRetries && isAlive(); i++) {
                    if (shouldBreak.get()) {
                        return false;
                    }
                    Thread.sleep(100);
                }
                if (isAlive()) {
                    LOG.debug("Unable to stop Kafka consumer, have to interrupt thread: {}", key);
                    this.interrupt();
                }
            } catch (InterruptedException e) {
                LOG.warn("Kafka consumer thread shutdown interrupted");
                // Restores the caller's interrupt flag so code higher up still sees the
                // interruption.
                Thread.currentThread().interrupt();
            }
            return true;
        }

        protected abstract ZenrelorKafkaConsumer<Object, Object> newZenrelorConsumer(KafkaSubscription subscription, KafkaConfig config);
    }

    /**
     * Does not deliver records: it watches for new messages and calls the webhook's wakeup. While
     * open, its consumer is published in the shared registry.
     */
    class WakeupTriggerThread extends BaseKafkaThread {

        /**
         * Partitions are re-assigned every 2 minutes; a wakeup is sent at least every 3 minutes
         * even when nothing is pending.
         */
        private static final Duration REASSIGN_INTERVAL = Duration.ofMinutes(2);
        private static final Duration WAKEUP_INTERVAL = Duration.ofMinutes(3);
        private final Duration pollingRate;

        /**
         * Null means "never", and setup resets both, so a rebuilt consumer re-assigns and wakes on
         * its first iteration.
         */
        private Instant lastAssignAt;
        private Instant lastWakeupAt;

        public WakeupTriggerThread(ThreadGroup group, KafkaSubscription subscription, TopicKey key, Duration pollingRate) {
            super(group, subscription, key);
            this.pollingRate = pollingRate;
        }

        @Override
        protected void setup(ZenrelorKafkaConsumer<Object, Object> consumer) {
            lastAssignAt = null;
            lastWakeupAt = null;
            consumers.put(subscription, consumer);
        }

        @Override
        protected void cleanup() {
            consumers.remove(subscription);
        }

        private boolean shouldReassign(Instant time) {
            // isBefore is strict: after an assign at 10:00:00, the next one happens on the first
            // iteration later than 10:02:00.
            return lastAssignAt == null || lastAssignAt.plus(REASSIGN_INTERVAL).isBefore(time);
        }

        private boolean shouldWakeUp(Instant time) {
            return lastWakeupAt == null || lastWakeupAt.plus(WAKEUP_INTERVAL).isBefore(time);
        }

        @Override
        public boolean runLoopIteration(KafkaConnectionProfile connection, ZenrelorKafkaConsumer<Object, Object> consumer) throws InterruptedException {
            Instant now = Instant.now();
            if (shouldReassign(now)) {
                LOG.debug("Re-assigning partitions for topic {}...", subscription.topic());
                consumer.reassign();
                LOG.debug("Next re-assignment in {}s", REASSIGN_INTERVAL.toSeconds());
                lastAssignAt = now;
            }
            boolean hasMore = consumer.hasNewMessages();
            // A wakeup goes out on every iteration while messages are pending, about every 3 s
            // with the default pollingRate; when idle it goes out once per WAKEUP_INTERVAL.
            if (hasMore || shouldWakeUp(now)) {
                try {
                    KafkaConsumerHub.this.wakeup(subscription);
                } catch (Exception e) {
                    LOG.warn("Failed to send wakeup notification to webhook", e);
                }
                // Updated even when the wakeup failed, so an idle topic retries only after the
                // full interval.
                lastWakeupAt = now;
            }
            if (!stopping) {
                Thread.sleep(pollingRate);
            }
            // Always true: this mode never requests a rebuild itself; only exceptions or stopping
            // end the inner loop.
            return true;
        }

        @Override
        protected ZenrelorKafkaConsumer<Object, Object> newZenrelorConsumer(KafkaSubscription subscription, KafkaConfig config) {
            // Passes the reassign interval in milliseconds and READ_COMMITTED, so only committed
            // transactional records count; no consumer group id is passed, unlike the background
            // mode.
            Map<String, Object> cfg = config.getConsumerConfig(
                    REASSIGN_INTERVAL.toMillis(),
                    subscription.autoOffset(),
                    IsolationLevel.READ_COMMITTED // ONLY STABLE!
            );
            Consumer<Object, Object> consumer = newKafkaConsumer(cfg);
            return new ZenrelorKafkaConsumer<>(consumer, subscription.topic());
        }
    }

    /**
     * Delivers records itself: poll a batch, post it to the webhook with retries, then commit.
     */
    class BackgroundPollingThread extends BaseKafkaThread {

        public BackgroundPollingThread(ThreadGroup group, KafkaSubscription subscription, TopicKey key) {
            super(group, subscription, key);
        }

        @Override
        protected void setup(ZenrelorKafkaConsumer<Object, Object> consumer) {
            // Without a partition, the consumer joins the group via subscribe and the broker
            // assigns partitions, which the listener logs; with one, assign pins exactly that
            // partition and skips group balancing.
            if (subscription.partition() == null) {
                consumer.subscribe(Collections.singleton(subscription.topic()), new ConsumerRebalanceListener() {
                    @Override
                    public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
                        LOG.info("Kafka consumer {}: revoked partitions {}", key, partitions);
                    }

                    @Override
                    public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
                        LOG.info("Kafka consumer {}: assigned partitions {}", key, partitions);
                    }
                });
            } else {
                consumer.assign(Collections.singleton(new TopicPartition(subscription.topic(), subscription.partition())));
            }
        }

        @Override
        public boolean runLoopIteration(KafkaConnectionProfile connection, ZenrelorKafkaConsumer<Object, Object> consumer) throws InterruptedException {
            List<KafkaRecord> batch = connection.poll(consumer, Duration.ofMillis(POLLING_TIME_MS));
            boolean success = false;
            if (!batch.isEmpty()) {
                // Up to 5 attempts with a 2 s sleep after each failure, including the last, so
                // five failures take about 10 s; stopping ends the attempts early.
                for (int attempt = 1; attempt <= WEBHOOK_RETRIES && !stopping; attempt++) {
                    try {
                        sendPayload(subscription, batch);
                        success = true;
                        break;
                    } catch (Exception e) {
                        var cause = e.getCause() == null ? "unknown" : e.getCause().toString();
                        LOG.warn("sendPayload failed: {}; reason: {}; attempt {}", e, cause, attempt);
                        Thread.sleep(2000);
                    }
                }
                // Returning false without a commit makes run rebuild the consumer, so the batch is
                // read again from the last committed offset.
                if (!success) {
                    // The warning is skipped when delivery gave up only because the thread is
                    // stopping.
                    if (!stopping) {
                        LOG.warn("Unable to deliver the batch for offset {}, restarting consumer.", batch.get(0).offset());
                    }
                    return false;
                }
            }
            try {
                // Commits even after an empty poll; a commit failure is only logged, and the loop
                // keeps going.
                consumer.commitSync();
                if (!batch.isEmpty()) {
                    LOG.debug("Committed.");
                }
            } catch (Throwable e) {
                LOG.error("FATAL: Kafka consumer {} failed to commitSync()", key, e);
            }
            if (!stopping) {
                Thread.sleep(100);
            }
            return true;
        }

        /**
         * Nothing is registered in setup, so there is nothing to undo.
         */
        @Override
        protected void cleanup() {
        }

        @Override
        protected ZenrelorKafkaConsumer<Object, Object> newZenrelorConsumer(KafkaSubscription subscription, KafkaConfig config) {
            // Uses the subscription's consumer group and auto-offset setting.
            Map<String, Object> cfg = config.getConsumerConfig(
                    subscription.consumerGroupId(),
                    subscription.autoOffset()
            );
            Consumer<Object, Object> consumer = newKafkaConsumer(cfg);
            return new ZenrelorKafkaConsumer<>(consumer, subscription.topic());
        }
    }
}
