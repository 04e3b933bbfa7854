package com.zenrelor.agent.kafka;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * A topic as listed by the admin client. JSON names are snake_case, so partitionCount is written
 * as "partition_count".
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record Topic(String name, int partitionCount) {}
