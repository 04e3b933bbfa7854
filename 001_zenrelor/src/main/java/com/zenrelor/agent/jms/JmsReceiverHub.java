/*
 * Runs JMS listener containers for the JMS subscriptions and exposes them as a Spring Lifecycle.
 * start hands the subscription list and a refresh interval to SubscriptionContainers, which builds
 * containers through JmsListenerFactory and tears them down with destroyContainer. isRunning and
 * stop delegate to that same object.
 */
package com.zenrelor.agent.jms;

import com.zenrelor.agent.config.ServiceProfileFactory;
import com.zenrelor.agent.http.WebhookSend;
import com.zenrelor.agent.subscription.SubscriptionContainers;
import com.zenrelor.agent.subscription.SubscriptionList;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.Lifecycle;
import org.springframework.jms.JmsException;
import org.springframework.jms.listener.AbstractJmsListeningContainer;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

public final class JmsReceiverHub implements Lifecycle {
  private static final Logger LOG = LoggerFactory.getLogger(JmsReceiverHub.class);

  private final SubscriptionContainers<DefaultMessageListenerContainer, JmsSubscription> containers;
  private final SubscriptionList<JmsSubscription> subscriptionList;
  private final Duration refreshRate;

  public JmsReceiverHub(
    SubscriptionList<JmsSubscription> subscriptionList,
    WebhookSend webhook,
    ServiceProfileFactory<JmsConnectionProfile> connector,
    ClassLoader classLoader) {
    // Public callers get a fixed 15-second refresh interval; the package-level constructors take a
    // different interval or a ready-made SubscriptionContainers.
    this(subscriptionList, Duration.ofSeconds(15), webhook, connector, classLoader);
  }

  JmsReceiverHub(
    SubscriptionList<JmsSubscription> subscriptionList,
    Duration refreshRate,
    WebhookSend webhook,
    ServiceProfileFactory<JmsConnectionProfile> connector,
    ClassLoader classLoader) {
    this(
      subscriptionList,
      refreshRate,
      new SubscriptionContainers<>(
        new JmsListenerFactory(webhook, connector, classLoader),
        JmsReceiverHub::destroyContainer,
        "JMS-receiver")
    );
  }

  JmsReceiverHub(
    SubscriptionList<JmsSubscription> subscriptionList,
    Duration refreshRate,
    SubscriptionContainers<DefaultMessageListenerContainer, JmsSubscription> containers) {
    this.subscriptionList = subscriptionList;
    this.refreshRate = refreshRate;
    this.containers = containers;
  }

  private static void destroyContainer(DefaultMessageListenerContainer container) {
    try {
      // destroy is passed to stop as its completion callback, so a container is destroyed only
      // after it has finished stopping. A JmsException is logged rather than rethrown, so the
      // failure does not reach the caller of destroyContainer.
      container.stop(((AbstractJmsListeningContainer) container)::destroy);
    } catch (JmsException e) {
      LOG.error("Container failed to stop correctly {}: {}", container, e);
    }
  }

  @Override
  public boolean isRunning() {
    return containers.isAlive();
  }

  @Override
  public void start() {
    containers.start(refreshRate, subscriptionList);
    LOG.info("JMS receiver started.");
  }

  @Override
  public void stop() {
    containers.stop();
  }
}
