/*
 * Batch of messages to produce, with an optional target partition. size treats a null list as
 * empty.
 */
package com.zenrelor.agent.kafka;

import java.util.List;

public class KafkaMessages {

    private Integer partition;
    private List<KafkaMessage> records;

    public KafkaMessages validated() {
        if (records != null) {
            // Throws on the first invalid message; a null list passes unchecked.
            records.forEach(KafkaMessage::validated);
        }
        return this;
    }

    public Integer getPartition() {
        return partition;
    }

    public void setPartition(Integer partition) {
        this.partition = partition;
    }

    public List<KafkaMessage> getRecords() {
        return records;
    }

    public void setRecords(List<KafkaMessage> records) {
        this.records = records;
    }

    public int size() {
        return records == null ? 0 : records.size();
    }
}
