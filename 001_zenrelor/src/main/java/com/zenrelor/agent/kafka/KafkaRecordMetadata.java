/*
 * Jackson-serializable copy of a Kafka producer's RecordMetadata. It holds topic, partition,
 * offset, timestamp and record size in boxed fields, and only getters expose them.
 */
package com.zenrelor.agent.kafka;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * Where the broker stored a sent record. The no-argument form stands for an empty send and leaves
 * every value null. Property names map to snake case in JSON.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class KafkaRecordMetadata {
    private String topic;
    /**
     * Boxed types let an empty send serialize every value as null rather than 0.
     */
    private Integer partition;
    private Long offset;
    private Long timestamp;
    private Integer size;

    public KafkaRecordMetadata() {
    }

    /**
     * Size is the serialized key size plus value size.
     */
    public KafkaRecordMetadata(RecordMetadata r) {
        this.topic = r.topic();
        this.partition = r.partition();
        this.offset = r.offset();
        this.timestamp = r.timestamp();
        // For example, a 16-byte key and a 200-byte value give 216.
        this.size = r.serializedKeySize() + r.serializedValueSize();
    }

    public String getTopic() {
        return topic;
    }

    public Integer getPartition() {
        return partition;
    }

    public Long getOffset() {
        return offset;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public Integer getSize() {
        return size;
    }
}
