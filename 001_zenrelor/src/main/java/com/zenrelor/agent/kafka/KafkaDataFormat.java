/*
 * Payload encoding of a key or value; JSON reads as STRING and AVRO as BYTES.
 */
package com.zenrelor.agent.kafka;

import com.fasterxml.jackson.annotation.JsonAlias;

enum KafkaDataFormat {
    @JsonAlias("JSON") STRING,
    @JsonAlias("AVRO") BYTES
}
