package com.zenrelor.agent.db;

/**
 * Keeps information about driver capabilities
 *
 */
public record DriverCapabilities(boolean jdbcBatching, boolean returnPkAuto, boolean returnPkByIds, boolean returnPkByIndices) {
}
