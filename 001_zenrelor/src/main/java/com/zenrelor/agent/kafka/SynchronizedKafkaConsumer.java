/*
 * Wraps a Kafka Consumer so that calls from several threads reach it one at a time. Each Consumer
 * method locks this object's monitor and forwards to the wrapped instance, so a call waits for any
 * call already running, including a poll blocked for its full timeout. Subclasses extend the
 * wrapper and share the same monitor and the protected consumer and log fields.
 */
package com.zenrelor.agent.kafka;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.clients.consumer.OffsetCommitCallback;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;

/**
 * Serializes every Consumer call on this object's monitor, because a KafkaConsumer must not be
 * used from more than one thread at a time. Of the Consumer methods, only wakeup skips the lock.
 * Subclasses that touch the protected consumer field must hold the monitor themselves, as the
 * synchronized methods of ZenrelorKafkaConsumer do.
 */
public class SynchronizedKafkaConsumer<K, V> implements Consumer<K, V> {

    /**
     * The wrapped consumer, kept for the wrapper's whole life; close on the wrapper closes it too.
     */
    protected final Consumer<K, V> consumer;

    /**
     * The caller supplies this logger so messages appear under the subclass's own logger, as
     * ZenrelorKafkaConsumer passes its own.
     */
    protected final Logger log;

    public SynchronizedKafkaConsumer(@Nonnull Consumer<K, V> consumer, @Nonnull Logger log) {
        // The null checks fail at construction instead of on the first forwarded call.
        this.consumer = Objects.requireNonNull(consumer);
        this.log = Objects.requireNonNull(log);
    }

    /**
     * Package-private access to the raw consumer. Calls made through it bypass the monitor, so
     * they must not overlap with another thread using the wrapper.
     */
    Consumer<K, V> nativeConsumer() { return consumer; }

    @Override
    public synchronized Set<TopicPartition> assignment() {
        // Here and in the other getters only the call itself is locked; the caller uses the
        // returned value after the monitor is released.
        return consumer.assignment();
    }

    @Override
    public synchronized Set<String> subscription() {
        return consumer.subscription();
    }

    @Override
    public synchronized void subscribe(Collection<String> topics) {
        consumer.subscribe(topics);
    }

    @Override
    public synchronized void subscribe(Collection<String> topics, ConsumerRebalanceListener callback) {
        // Kafka invokes the rebalance listener from inside poll, while the polling thread holds
        // this monitor. Monitors are reentrant, so the listener may call back into this wrapper on
        // that thread, while other threads wait.
        consumer.subscribe(topics, callback);
    }

    @Override
    public synchronized void assign(Collection<TopicPartition> partitions) {
        // ZenrelorKafkaConsumer overrides this to also record the assigned partitions and their
        // starting positions.
        consumer.assign(partitions);
    }

    @Override
    public synchronized void subscribe(Pattern pattern, ConsumerRebalanceListener callback) {
        consumer.subscribe(pattern, callback);
    }

    @Override
    public synchronized void subscribe(Pattern pattern) {
        consumer.subscribe(pattern);
    }

    @Override
    public synchronized void unsubscribe() {
        consumer.unsubscribe();
    }

    @Override
    @Deprecated
    public synchronized ConsumerRecords<K, V> poll(long timeout) {
        // The deprecated long form is forwarded as is, so the whole Consumer interface stays
        // covered.
        return consumer.poll(timeout);
    }

    @Override
    public synchronized ConsumerRecords<K, V> poll(Duration timeout) {
        // The monitor is held for the whole poll, up to timeout. Every other locked call, commits
        // and close included, waits until poll returns.
        return consumer.poll(timeout);
    }

    @Override
    public synchronized void commitSync() {
        // Blocks under the monitor until the commit completes or fails, so a slow broker also
        // stalls other threads using this consumer.
        consumer.commitSync();
    }

    @Override
    public synchronized void commitSync(Duration timeout) {
        consumer.commitSync(timeout);
    }

    @Override
    public synchronized void commitSync(Map<TopicPartition, OffsetAndMetadata> offsets) {
        consumer.commitSync(offsets);
    }

    @Override
    public synchronized void commitSync(Map<TopicPartition, OffsetAndMetadata> offsets, Duration timeout) {
        consumer.commitSync(offsets, timeout);
    }

    @Override
    public synchronized void commitAsync() {
        consumer.commitAsync();
    }

    @Override
    public synchronized void commitAsync(OffsetCommitCallback callback) {
        // Returns without waiting. Kafka runs the completion callback during a later call on this
        // consumer, such as poll or another commit, so the callback runs while that call holds the
        // monitor.
        consumer.commitAsync(callback);
    }

    @Override
    public synchronized void commitAsync(Map<TopicPartition, OffsetAndMetadata> offsets, OffsetCommitCallback callback) {
        consumer.commitAsync(offsets, callback);
    }

    @Override
    public synchronized void seek(TopicPartition partition, long offset) {
        // The new position takes effect on the next poll; both seek overloads only change the
        // fetch position kept by the client.
        consumer.seek(partition, offset);
    }

    @Override
    public synchronized void seek(TopicPartition partition, OffsetAndMetadata offsetAndMetadata) {
        consumer.seek(partition, offsetAndMetadata);
    }

    @Override
    public synchronized void seekToBeginning(Collection<TopicPartition> partitions) {
        // Kafka evaluates seekToBeginning and seekToEnd lazily, on the next poll or position call.
        consumer.seekToBeginning(partitions);
    }

    @Override
    public synchronized void seekToEnd(Collection<TopicPartition> partitions) {
        consumer.seekToEnd(partitions);
    }

    @Override
    public synchronized long position(TopicPartition partition) {
        // May block while it fetches the committed or reset offset, and holds the monitor the
        // whole time.
        return consumer.position(partition);
    }

    @Override
    public synchronized long position(TopicPartition partition, Duration timeout) {
        return consumer.position(partition, timeout);
    }

    @Override
    @Deprecated
    public synchronized OffsetAndMetadata committed(TopicPartition partition) {
        // The deprecated single-partition committed overloads are forwarded unchanged. The Set
        // forms below return a map covering several partitions at once.
        return consumer.committed(partition);
    }

    @Override
    @Deprecated
    public synchronized OffsetAndMetadata committed(TopicPartition partition, Duration timeout) {
        return consumer.committed(partition, timeout);
    }

    @Override
    public synchronized Map<TopicPartition, OffsetAndMetadata> committed(Set<TopicPartition> partitions) {
        return consumer.committed(partitions);
    }

    @Override
    public synchronized Map<TopicPartition, OffsetAndMetadata> committed(Set<TopicPartition> partitions, Duration timeout) {
        return consumer.committed(partitions, timeout);
    }

    @Override
    public synchronized Map<MetricName, ? extends Metric> metrics() {
        return consumer.metrics();
    }

    @Override
    public synchronized List<PartitionInfo> partitionsFor(String topic) {
        return consumer.partitionsFor(topic);
    }

    @Override
    public synchronized List<PartitionInfo> partitionsFor(String topic, Duration timeout) {
        return consumer.partitionsFor(topic, timeout);
    }

    @Override
    public synchronized Map<String, List<PartitionInfo>> listTopics() {
        return consumer.listTopics();
    }

    @Override
    public synchronized Map<String, List<PartitionInfo>> listTopics(Duration timeout) {
        return consumer.listTopics(timeout);
    }

    @Override
    public synchronized Set<TopicPartition> paused() {
        return consumer.paused();
    }

    @Override
    public synchronized void pause(Collection<TopicPartition> partitions) {
        consumer.pause(partitions);
    }

    @Override
    public synchronized void resume(Collection<TopicPartition> partitions) {
        consumer.resume(partitions);
    }

    @Override
    public synchronized Map<TopicPartition, OffsetAndTimestamp> offsetsForTimes(Map<TopicPartition, Long> timestampsToSearch) {
        return consumer.offsetsForTimes(timestampsToSearch);
    }

    @Override
    public synchronized Map<TopicPartition, OffsetAndTimestamp> offsetsForTimes(Map<TopicPartition, Long> timestampsToSearch, Duration timeout) {
        return consumer.offsetsForTimes(timestampsToSearch, timeout);
    }

    @Override
    public synchronized Map<TopicPartition, Long> beginningOffsets(Collection<TopicPartition> partitions) {
        return consumer.beginningOffsets(partitions);
    }

    @Override
    public synchronized Map<TopicPartition, Long> beginningOffsets(Collection<TopicPartition> partitions, Duration timeout) {
        return consumer.beginningOffsets(partitions, timeout);
    }

    @Override
    public synchronized Map<TopicPartition, Long> endOffsets(Collection<TopicPartition> partitions) {
        // End offsets are requested from the broker under the lock. ZenrelorKafkaConsumer compares
        // them with its tracked offsets in hasNewMessages.
        return consumer.endOffsets(partitions);
    }

    @Override
    public synchronized Map<TopicPartition, Long> endOffsets(Collection<TopicPartition> partitions, Duration timeout) {
        return consumer.endOffsets(partitions, timeout);
    }

    @Override
    public synchronized OptionalLong currentLag(TopicPartition topicPartition) {
        // Lag comes from the consumer's locally cached fetch state and may be empty when none is
        // known yet.
        return consumer.currentLag(topicPartition);
    }

    @Override
    public synchronized ConsumerGroupMetadata groupMetadata() {
        return consumer.groupMetadata();
    }

    @Override
    public synchronized void enforceRebalance() {
        // Kafka only requests the rebalance here; it happens during a later poll.
        consumer.enforceRebalance();
    }

    @Override
    public synchronized void enforceRebalance(String reason) {
        consumer.enforceRebalance(reason);
    }

    @Override
    public synchronized void close() {
        // Because it is locked, close waits for a running poll to finish; wakeup lets another
        // thread end that poll first.
        consumer.close();
    }

    @Override
    public synchronized void close(Duration timeout) {
        consumer.close(timeout);
    }

    @Override
    public void wakeup() {
        // Not synchronized: a thread blocked in poll() holds the lock,
        // so wakeup must be able to reach the consumer without it.
        consumer.wakeup();
    }


    private void measure(String name, Runnable r) {
        long t0 = System.nanoTime();
        r.run();
        if (log.isTraceEnabled()) {
            long t1 = System.nanoTime();
            log.trace("KAFKA CONSUMER: %s took %.3fms".formatted(name, (t0-t1)/1e6));
        }
    }

    private <T> T measure(String name, Supplier<T> p) {
        long t0 = System.nanoTime();
        T ret = p.get();
        if (log.isTraceEnabled()) {
            long t1 = System.nanoTime();
            log.trace("KAFKA CONSUMER: %s took %.3fms".formatted(name, (t0-t1)/1e6));
        }
        return ret;
    }
}
