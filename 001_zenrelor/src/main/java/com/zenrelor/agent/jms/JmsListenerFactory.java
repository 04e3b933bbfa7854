/*
 * Turns each JmsSubscription into a started DefaultMessageListenerContainer. It looks up the
 * connection profile named by the subscription and wires in its factory, resolver, destination,
 * domain and acknowledge mode. A JmsMessageListener forwards each message to the webhook. When a
 * class loader is given, each listener task runs with it as the thread's context class loader, and
 * the previous one is restored afterwards.
 */
package com.zenrelor.agent.jms;

import com.zenrelor.agent.config.ServiceProfileFactory;
import com.zenrelor.agent.http.WebhookSend;

import jakarta.jms.Session;

import java.util.function.Function;

import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

class JmsListenerFactory implements Function<JmsSubscription, DefaultMessageListenerContainer> {
    /**
     * With client acknowledgement, the container acknowledges a message only after the listener
     * returns without throwing.
     */
    static final int ACKNOWLEDGE_MODE = Session.CLIENT_ACKNOWLEDGE;

    private final ServiceProfileFactory<JmsConnectionProfile> connector;
    private final ClassLoader classLoader;
    private final WebhookSend webhook;

    JmsListenerFactory(WebhookSend webhook, ServiceProfileFactory<JmsConnectionProfile> connector,
                       ClassLoader classLoader) {
        this.webhook = webhook;
        this.connector = connector;
        this.classLoader = classLoader;
    }

    @Override
    public DefaultMessageListenerContainer apply(JmsSubscription subscription) {
        JmsConnectionProfile connection = connector.profile(subscription.profile());

        var container = new DefaultMessageListenerContainer() {
            @Override
            protected TaskExecutor createDefaultTaskExecutor() {
                // The cast holds because the default executor of DefaultMessageListenerContainer
                // is a SimpleAsyncTaskExecutor.
                var result = (SimpleAsyncTaskExecutor) super.createDefaultTaskExecutor();
                if (classLoader != null) {
                    result.setTaskDecorator(runnable -> () -> {
                        ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
                        try {
                            Thread.currentThread().setContextClassLoader(classLoader);
                            runnable.run();
                        } finally {
                            // Runs even when the task throws, so the thread never keeps the
                            // swapped class loader.
                            Thread.currentThread().setContextClassLoader(previousClassLoader);
                        }
                    });
                }

                return result;
            }
        };

        // Receive only a single message per listener task
        container.setMaxMessagesPerTask(1);

        container.setDestinationResolver(connection.getDestinationResolver());
        container.setConnectionFactory(connection.getConnectionFactory());
        container.setDestinationName(subscription.destination());
        container.setPubSubDomain(subscription.destinationType() == JmsDestinationType.TOPIC);
        container.setSessionAcknowledgeMode(ACKNOWLEDGE_MODE);
        container.setupMessageListener(new JmsMessageListener(subscription, webhook));

        // Validates the settings and initializes the container; this must come before start, which
        // begins consuming. The caller owns the returned container and must stop it.
        container.afterPropertiesSet();
        container.start();
        return container;
    }
}
