/*
 * Hands out OpenTelemetry components from a class-loader-based loader, except for the HTTP sender
 * provider SPI, which always gets one provider whose senders post through the RestOperations given
 * to the constructor.
 */
package com.zenrelor.agent.telemetry.trace.export;

import io.opentelemetry.common.ComponentLoader;
import io.opentelemetry.exporter.internal.http.HttpSenderProvider;

import java.util.List;

import org.springframework.web.client.RestOperations;

public class HttpSenderAwareComponentLoader implements ComponentLoader {
    /**
     * Every other SPI is resolved from the class loader that loaded ComponentLoader itself.
     */
    private final ComponentLoader delegate = ComponentLoader.forClassLoader(ComponentLoader.class.getClassLoader());
    private final HttpSenderProvider senderProvider;

    public HttpSenderAwareComponentLoader(RestOperations httpClient) {
        this.senderProvider = httpSenderConfig -> new RestOperationsHttpSender(httpSenderConfig, httpClient);
    }

    @Override
    public <T> Iterable<T> load(Class<T> spiClass) {
        // Replace the HTTP sender SPI with one backed by the given RestOperations
        if (spiClass == HttpSenderProvider.class) {
            // The unchecked cast holds because T is HttpSenderProvider in this branch.
            return (Iterable<T>) List.of(senderProvider);
        }
        return delegate.load(spiClass);
    }
}
