/*
 * Immutable pairing of an endpoint name, its settings and a controller class.
 */
package com.zenrelor.agent.config;

public record DefaultExtensionEndpoint(
    String name,
    Configuration configuration,
    Class<?> controllerClass
) {
}
