/*
 * A single shared Provider instance; the private constructor allows no others.
 */
package com.zenrelor.agent.pki;

import java.security.Provider;

final class DummyProvider extends Provider {
    public static final DummyProvider INSTANCE = new DummyProvider();

    private DummyProvider() {
        super("", "0.0", "");
    }
}
