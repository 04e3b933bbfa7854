/*
 * Shares one lazily created Kafka AdminClient among callers and lets only one caller use it at a
 * time. A single-permit semaphore is held by withAdminClient for the duration of the callback and
 * by destroy while closing, so the client is never closed under a running callback. Both give up
 * after the configured timeout.
 */
package com.zenrelor.agent.kafka;

import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.common.KafkaException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.util.Assert;

public class AdminClientPool implements AdminClientAware, DisposableBean {
    private static final Logger LOG = LoggerFactory.getLogger(AdminClientPool.class);

    private final Semaphore semaphore = new Semaphore(1);
    private AdminClient adminClient = null;

    private final KafkaConfig config;

    public AdminClientPool(KafkaConfig config) {
        Assert.notNull(config, "KafkaConfig not provided");
        this.config = config;
    }

    @Override
    public <T> T withAdminClient(Function<AdminClient, T> block) {
        try {
            // Waits at most getTimeoutMillis for the permit. If another callback holds it longer,
            // this call fails instead of blocking indefinitely.
            if (!this.semaphore.tryAcquire(config.getTimeoutMillis(), TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Failed to acquire pooled AdminClient for profile");
            }
        }
        catch (InterruptedException e) {
            throw new RuntimeException("borrow() interrupted");
        }

        try {
            AdminClient client = getAdminClient();
            return block.apply(client);
        }
        finally {
            this.semaphore.release();
        }
    }

    private synchronized AdminClient getAdminClient() {
        if (this.adminClient == null) {
            try {
                // If creation throws, the field stays null and the next call tries again.
                this.adminClient = AdminClient.create(config.getAdminConfig());
            } catch (KafkaException e) {
                // report the message of a wrapped IllegalArgumentException, if any
                RuntimeException cause = e.getCause() instanceof IllegalArgumentException ? (IllegalArgumentException) e.getCause() : e;
                throw new RuntimeException(cause.getMessage(), e);
            }
        }
        return this.adminClient;
    }

    @Override
    public void destroy() {
        try {
            if (!this.semaphore.tryAcquire(config.getTimeoutMillis(), TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Failed to acquire pooled AdminClient for profile");
            }
        }
        catch (InterruptedException e) {
            throw new RuntimeException("borrow() interrupted");
        }

        try {
            if (this.adminClient != null) {
                try {
                    this.adminClient.close(Duration.ofMillis(config.getTimeoutMillis()));
                }
                catch (RuntimeException e) {
                    LOG.warn("Failed to close KafkaAdminClient", e);
                }
            }
        }
        finally {
            this.semaphore.release();
        }
    }
}
