/*
 * Builds an optional proxy setting from two sources: overrides in a Spring PropertyResolver win,
 * and the Configuration section is used only when none of the four proxy-* override keys is
 * present. In both paths a missing host falls back to localhost and a missing port to 3128, while
 * an absent username or password stays null. Bypass hosts come only from the configuration's
 * noProxy list, so the override path always yields an empty set.
 */
package com.zenrelor.agent.config;

import io.jsonwebtoken.lang.Assert;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.springframework.core.env.PropertyResolver;

public record HttpProxyConfig(String host,
                              int port,
                              String username,
                              String password,
                              Set<String> bypassHosts) {

    private static final int DEFAULT_PORT = 3128;
    private static final String DEFAULT_HOST = "localhost";

    /**
     * Rejects a null or empty host, so every instance carries a hostname, including those built by
     * the no-argument constructor.
     */
    public HttpProxyConfig {
        Assert.hasLength(host, "Hostname should be provided");
    }

    public HttpProxyConfig() {
        this(DEFAULT_HOST, DEFAULT_PORT, null, null, Set.of());
    }

    private static Optional<HttpProxyConfig> fromConfiguration(Configuration config) {
        // An absent or empty section means no proxy at all, not a default localhost proxy.
        if (config == null || config.isEmpty()) {
            return Optional.empty();
        }
        String host = config.getStringOrDefault("host", DEFAULT_HOST);
        int port = config.getIntegerOrDefault("port", DEFAULT_PORT);
        String username = config.getString("username");
        String password = config.getString("password");

        // A missing noProxy list becomes empty, and Set.copyOf makes the set immutable and drops
        // duplicates.
        List<String> bypassHosts = Objects.requireNonNullElse(config.getStringList("noProxy"), List.of());

        return Optional.of(
                new HttpProxyConfig(host, port, username, password, Set.copyOf(bypassHosts))
        );
    }

    public static Optional<HttpProxyConfig> fromConfiguration(PropertyResolver overrides,
                                                              Configuration config) {
        // Setting any one override key switches wholly to overrides: for example, proxy-username
        // alone gives localhost:3128 with that username, and configuration values are ignored.
        if (!overrides.containsProperty("proxy-host") && !overrides.containsProperty("proxy-port")
                && !overrides.containsProperty("proxy-username") && !overrides.containsProperty("proxy-password")) {
            return fromConfiguration(config);
        }
        String host = overrides.getProperty("proxy-host", DEFAULT_HOST);
        String portText;
        int port;
        if ((portText = overrides.getProperty("proxy-port")) == null) {
            port = DEFAULT_PORT;
        } else {
            port = Integer.parseInt(portText);
        }
        String username = overrides.getProperty("proxy-username");
        String password = overrides.getProperty("proxy-password");

        return Optional.of(
                new HttpProxyConfig(host, port, username, password, Set.of())
        );
    }

}
