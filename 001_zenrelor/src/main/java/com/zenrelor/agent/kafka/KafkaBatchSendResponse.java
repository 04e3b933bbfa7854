/*
 * Splits a batch send result into successful messages, carrying offset, partition, timestamp and
 * size, and failed ones carrying an error text, each identified by an integer index.
 */
package com.zenrelor.agent.kafka;

import java.util.List;

import org.apache.kafka.clients.producer.RecordMetadata;

public record KafkaBatchSendResponse(
    List<KafkaBatchSendResponse.SuccessfulMessage> successful,
    List<KafkaBatchSendResponse.FailedMessage> failed
) {

  public record SuccessfulMessage(
      int index,
      long offset,
      int partition,
      long timestamp,
      int size
  ) {
    public SuccessfulMessage(int index, String key, RecordMetadata res) {
      // size is the serialized key size plus the serialized value size reported by Kafka.
      this(index, res.offset(), res.partition(), res.timestamp(), res.serializedKeySize() + res.serializedValueSize());
    }
  }

  public record FailedMessage(
      int index,
      String error
  ) {}
}
