/*
 * Keeps SAP adapters subscribed to the current SAP subscription list. start passes the list and
 * the refresh rate to a SubscriptionContainers instance. That instance turns subscriptions into
 * SapContainer objects through the factory function and releases them through
 * SapContainer::shutdown. A container asks the named profile for its adapter, subscribes with the
 * message type, IDoc type and URL, and forwards every payload to the webhook at that URL. Shutdown
 * unsubscribes the same URL on the same adapter. isRunning reports whether the container set is
 * alive.
 */
package com.zenrelor.agent.sap;

import com.zenrelor.agent.ZenrelorLifecycle;
import com.zenrelor.agent.config.ServiceProfileFactory;
import com.zenrelor.agent.http.WebhookSend;
import com.zenrelor.agent.subscription.SubscriptionContainers;
import com.zenrelor.agent.subscription.SubscriptionList;

import java.time.Duration;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors the list of subscriptions
 */
public class SubscriptionMonitor implements ZenrelorLifecycle {
  private final static Logger LOG = LoggerFactory.getLogger(SubscriptionMonitor.class);

  private final SubscriptionContainers<SapContainer, SapSubscription> containers;

  private final SubscriptionList<SapSubscription> subscriptionList;
  private final Duration refreshRate;


  public SubscriptionMonitor(final SubscriptionList<SapSubscription> subscriptionList,
                             final WebhookSend webhook, final ServiceProfileFactory<SapProfile> sap) {
    // The public constructor fixes the refresh rate at 15 seconds and builds containers from the
    // profile factory and the webhook sender.
    this(subscriptionList, subs -> SapContainer.subscribe(sap, webhook, subs), Duration.ofSeconds(15));
  }

  // Takes the container factory and the refresh rate explicitly.
  SubscriptionMonitor(final SubscriptionList<SapSubscription> subscriptionList,
                      final Function<SapSubscription, SapContainer> adaptersFactory, Duration refreshRate) {
    this.subscriptionList = subscriptionList;
    this.refreshRate = refreshRate;
    this.containers = new SubscriptionContainers<>(adaptersFactory,
            SapContainer::shutdown, "sap-subscription-monitor");
  }

  /**
   * Keeping the adapter alongside the subscription lets shutdown unsubscribe from the exact
   * adapter that was subscribed, even if the profile later hands out another one.
   */
  private record SapContainer(SAPAdapter adapter, SapSubscription subscription) {
    void shutdown() {
      adapter.unsubscribe(subscription.url());
    }

    static SapContainer subscribe(
            final ServiceProfileFactory<SapProfile> sap, final WebhookSend webhook,
            final SapSubscription subscription
    ) {
      // An unknown profile name or a failing adapter start surfaces here, while the container is
      // being created.
      var p = sap.profile(subscription.profile());
      var adapter = p.getAdapter();

      // Each payload is sent to the subscription's URL.
      adapter.subscribe(subscription.messageType(), subscription.idocType(), subscription.url(),
              payload -> webhook.send(subscription.url(), payload));
      return new SapContainer(adapter, subscription);
    }
  }

  /**
   * Returning true asks the lifecycle to call start without an explicit trigger.
   */
  public boolean isAutoStartup() {
    return true;
  }

  public void start() {
    containers.start(this.refreshRate, subscriptionList);
    LOG.info("SAP subscriptions monitor started.");
  }

  public boolean isRunning() {
    return containers.isAlive();
  }

  @Override
  public void stop() {
    containers.stop();
  }
}
