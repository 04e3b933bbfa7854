/*
 * Registry of extension endpoints keyed by name, kept in registration order by the LinkedHashMap.
 */
package com.zenrelor.agent.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtensionConfig {

    private final Map<String, DefaultExtensionEndpoint> endpoints = new LinkedHashMap<>();

    void addEndpoint(DefaultExtensionEndpoint endpoint) {
        // A second endpoint with the same name throws IllegalStateException.
        if (endpoints.put(endpoint.name(), endpoint) != null) {
            throw new IllegalStateException("Endpoint " + endpoint + " already registered!");
        }
    }

    public List<DefaultExtensionEndpoint> getEndpoints() {
        // Returns a fresh list, so callers cannot change the registry through it.
        return new ArrayList<>(endpoints.values());
    }

    public DefaultExtensionEndpoint getEndpoint(String endpointName) {
        return endpoints.get(endpointName);
    }
}
