/*
 * Lends an AdminClient to a callback and returns the callback's result.
 */
package com.zenrelor.agent.kafka;

import java.util.function.Function;

import org.apache.kafka.clients.admin.AdminClient;

public interface AdminClientAware {
    <T> T withAdminClient(Function<AdminClient, T> block);
}
