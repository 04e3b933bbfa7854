package com.zenrelor.agent.kafka;

/**
 * Represents offset for a partition.
 *
 * @param partition partition id
 * @param offset offset
 */
public record PartitionOffset(int partition, long offset) {}
