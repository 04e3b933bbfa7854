/*
 * Links SAP IDoc subscriptions to webhook delivery. Each subscription from the list is turned into
 * a SapContainer by the factory: it gets an adapter from the named profile, subscribes it, and
 * posts each received payload to the subscription's URL. SubscriptionContainers owns the
 * containers; start hands it the refresh rate and list, and SapContainer::shutdown is its teardown
 * hook.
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

public class SapReceiverHub implements ZenrelorLifecycle {

  private static final Logger LOG = LoggerFactory.getLogger(SapReceiverHub.class);

  private final SubscriptionContainers<SapContainer, SapSubscription> containers;
  private final SubscriptionList<SapSubscription> subscriptionList;
  private final Duration refreshRate;

  public SapReceiverHub(SubscriptionList<SapSubscription> subscriptionList,
                WebhookSend webhook,
                ServiceProfileFactory<SapProfile> sap) {
    // Production wiring: each container gets the shared profile factory and webhook sender, with a
    // 15-second refresh.
    this(
        subscriptionList,
        subs -> SapContainer.subscribe(sap, webhook, subs),
        Duration.ofSeconds(15)
    );
  }

  /**
   * Package-private so another factory and refresh rate can be supplied, for example a stubbed
   * adapter factory with a short interval.
   */
  SapReceiverHub(SubscriptionList<SapSubscription> subscriptionList,
                 Function<SapSubscription, SapContainer> adaptersFactory,
                 Duration refreshRate) {
    this.subscriptionList = subscriptionList;
    this.refreshRate = refreshRate;
    containers = new SubscriptionContainers<>(adaptersFactory, SapContainer::shutdown, "SAP-receiver");
  }

  private record SapContainer(SAPAdapter adapter, SapSubscription subscription) {
    void shutdown() {
      // The URL is the same value passed to subscribe, so it identifies which registration to
      // remove.
      adapter.unsubscribe(subscription.url());
    }

    static SapContainer subscribe(ServiceProfileFactory<SapProfile> sap, WebhookSend webhook, SapSubscription subscription) {
      SapProfile p = sap.profile(subscription.profile());
      SAPAdapter adapter = p.getAdapter();
      adapter.subscribe(
          subscription.messageType(),
          subscription.idocType(),
          subscription.url(),
          payload -> webhook.send(subscription.url(), payload)
      );
      return new SapContainer(adapter, subscription);
    }
  }

  public boolean isAutoStartup() {
    return true;
  }

  public void start() {
    containers.start(refreshRate, subscriptionList);
    LOG.info("SAP subscriptions monitor started.");
  }

  public boolean isRunning() {
    // Running state is whatever SubscriptionContainers reports; the hub keeps no flag of its own.
    return containers.isAlive();
  }

  @Override
  public void stop() {
    containers.stop();
  }
}
