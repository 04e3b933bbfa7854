/*
 * Contract for an endpoint that exposes its name and a raw settings map.
 */
package com.zenrelor.agent.config;

import java.util.Map;

public interface ExtensionEndpoint {

    String getName();

    Map<String, Object> getConfiguration();
}
