/*
 * Subscription with a webhook URL and profile name; validate throws NullPointerException when
 * either is null.
 */
package com.zenrelor.agent.subscription;

import java.util.Objects;

public interface Subscription {

    String url();

    String profile();

    default void validate() {
        Objects.requireNonNull(url(), "Missing webhook URL");
        Objects.requireNonNull(profile(), "Missing profile name");
    }
}
