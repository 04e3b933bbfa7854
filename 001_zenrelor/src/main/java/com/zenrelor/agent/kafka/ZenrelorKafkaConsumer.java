package com.zenrelor.agent.kafka;

import com.google.common.collect.Maps;

import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumer of a single topic that reads each partition from the position captured at its first
 * assignment, unless the caller passes offsets it has already seen.
 */
public class ZenrelorKafkaConsumer<K, V> extends SynchronizedKafkaConsumer<K, V> {

    private static final Logger LOG = LoggerFactory.getLogger(ZenrelorKafkaConsumer.class);

    private final String topic;

    /**
     * Null until the first assign; seekTo skips seeking while it is null.
     */
    private Set<TopicPartition> partitions;

    /** Consumer position of each partition captured when it was first assigned */
    private Map<TopicPartition, Long> initialOffsets;

    /** Stores, per partition, the offset after the last record seen, or the last end offset */
    private Map<TopicPartition, Long> lastEndOffsets;

    public ZenrelorKafkaConsumer(@Nonnull Consumer<K, V> consumer, String topic) {
        super(consumer, LOG);
        this.topic = topic;
        this.partitions = null;
        this.initialOffsets = Map.of();
        this.lastEndOffsets = new HashMap<>();
    }

    /**
     * Capture initial positions after assignment.
     */
    @Override
    public synchronized void assign(Collection<TopicPartition> partitions) {
        consumer.assign(partitions);
        // Set.copyOf rejects null elements and keeps an immutable snapshot, which reassign
        // compares against.
        this.partitions = Set.copyOf(partitions);
        // This object is expected to read from the "beginning" of loop.
        // Subsequent polls may change consumer position.
        // In order to read from "beginning" of loop, initial offsets are captured here.
        Map<TopicPartition, Long> initialOffsets = this.initialOffsets;
        // Partitions already assigned keep their captured offset, new ones take the current
        // position, dropped ones lose their entry. position(tp) is still called for every
        // partition, since getOrDefault evaluates its default first.
        this.initialOffsets = partitions.stream()
            .map(tp -> Map.entry(tp, initialOffsets.getOrDefault(tp, consumer.position(tp))))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        LOG.debug("Initial offsets {}", this.initialOffsets);
    }

    /**
     * Discover partitions and re-assign.
     */
    public synchronized void reassign() {
        // A consumer built with a null topic fails here.
        Set<TopicPartition> tps = discoverPartitions(Objects.requireNonNull(topic));
        // Reassigning only on a change keeps captured offsets and skips needless assign calls.
        if (!tps.equals(partitions)) {
            assign(tps);
        }
    }

    private Set<TopicPartition> discoverPartitions(String topic) {
        List<PartitionInfo> partitionsMeta = consumer.partitionsFor(topic);
        return partitionsMeta.stream()
            .map(pi -> new TopicPartition(pi.topic(), pi.partition()))
            .collect(Collectors.toSet());
    }

    /**
     * Check whether any new messages have been seen since last call.
     * @return indication of new messages based on current topic's end offset and several sets of tracked offsets.
     */
    public synchronized boolean hasNewMessages() {
        Map<TopicPartition, Long> endOffsets = consumer.endOffsets(partitions);
        Map<TopicPartition, Long> initialOffsets = this.initialOffsets;
        Map<TopicPartition, Long> lastEndOffsets = this.lastEndOffsets;
        // Compares against the last tracked offset, else the initial one. Example: initial 10, end
        // 12 gives true; a second call with end still 12 gives false.
        boolean hasMore = endOffsets.entrySet().stream()
            .anyMatch(entry -> entry.getValue() > lastEndOffsets.getOrDefault(entry.getKey(), initialOffsets.get(entry.getKey())));
        // Replace last performed check against current to reflect current max offset for the next call to hasNewMessages()
        this.lastEndOffsets = endOffsets;
        return hasMore;
    }

    private void seekTo(Map<TopicPartition, Long> offsets) {
        // Null or empty offsets are a no-op.
        if (offsets == null || offsets.isEmpty()) return;

        if (partitions == null) {
            log.warn("Attempt to seek after {} while consumer has no assigned partitions. Seek skipped", offsets);
            return;
        }

        for (Map.Entry<TopicPartition, Long> entry: Objects.requireNonNull(offsets).entrySet()) {
            TopicPartition tp = entry.getKey();
            Long position = entry.getValue();
            // Offsets for partitions outside the current assignment are logged and skipped.
            if (partitions.contains(tp)) {
                consumer.seek(tp, position);
            } else {
                log.warn("Attempt to seek to offset {} of non-existent partition {}. Skipped", position, tp);
            }
        }
    }

    /**
     * Seek and poll run under one lock hold, so no other call can move the position in between.
     */
    private synchronized ConsumerRecords<K, V> pollFrom(Map<TopicPartition, Long> offsets, Duration timeout) {
        LOG.debug("Poll records from {}", offsets);
        seekTo(offsets);
        return consumer.poll(timeout);
    }


    /**
     * Polls once and returns at most requestedCount records, plus whether the poll returned more.
     * lastSeenOffsets may be null; two entries for one partition make toMap throw
     * IllegalStateException.
     */
    public synchronized Pair<List<ConsumerRecord<K, V>>, Boolean> pollAndCheckMore(
        List<PartitionOffset> lastSeenOffsets,
        int requestedCount,
        Duration timeout
    ) {
        Map<TopicPartition, Long> beginningOffsets = consumer.beginningOffsets(partitions);

        // Seek to max(beginning offset, offset after last seen); partitions without a last seen
        // offset start from their initial offset
        Map<TopicPartition, Long> lastSeenOffsetsMap = lastSeenOffsets == null ? Map.of() : lastSeenOffsets.stream()
            .collect(Collectors.toMap(p -> new TopicPartition(topic, p.partition()), PartitionOffset::offset));

        // seek partitions to correct offset
        Map<TopicPartition, Long> offsets = Maps.transformEntries(
            initialOffsets,
            (tp, initial) -> Math.max(
                beginningOffsets.get(tp),
                lastSeenOffsetsMap.getOrDefault(tp, initial - 1) + 1
            )
        );

        // The offsets view is lazy and built from initialOffsets, so only those partitions are
        // sought. Example: initial 10 gives 10, last seen 14 gives 15, beginning 20 raises either
        // to 20.
        ConsumerRecords<K, V> records = pollFrom(offsets, timeout);

        // Records beyond requestedCount are dropped from the result; the next call seeks again
        // from the caller's last seen offsets.
        boolean hasMore = records.count() > requestedCount;
        List<ConsumerRecord<K, V>> result = StreamSupport.stream(records.spliterator(), false).limit(requestedCount).collect(Collectors.toList());

        // Track the offset after the highest returned record of each partition for hasNewMessages().
        for (ConsumerRecord<K, V> rec: result) {
            TopicPartition tp = new TopicPartition(rec.topic(), rec.partition());
            // Keeps the maximum, so an older record never lowers the tracked offset.
            lastEndOffsets.compute(tp, (k, old) -> old != null && rec.offset() + 1 <= old ? old : rec.offset() + 1);
        }
        LOG.trace("Updated lastEndOffsets {}", lastEndOffsets);

        return Pair.of(result, hasMore);
    }

}
