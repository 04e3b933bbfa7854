/*
 * Spring property source that answers each lookup from the named endpoint's configuration. It
 * fetches the extension configuration through the supplier on every call, so a later change or
 * removal of the endpoint takes effect. When no configuration or no endpoint is found, it logs a
 * warning and returns null.
 */
package com.zenrelor.agent.extension;

import com.zenrelor.agent.config.DefaultExtensionEndpoint;
import com.zenrelor.agent.config.ExtensionConfig;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.PropertySource;
import org.springframework.util.Assert;

public class EndpointPropertySource extends PropertySource<DefaultExtensionEndpoint> {
    private static final Logger LOG = LoggerFactory.getLogger(EndpointPropertySource.class);

    private final String endpointName;
    private final Supplier<ExtensionConfig> extensionConfig;

    public EndpointPropertySource(String endpointName, Supplier<ExtensionConfig> extensionConfig) {
        // The source is named after the endpoint, for example "reportsPropertySource" for endpoint
        // "reports".
        super(endpointName + "PropertySource");
        this.endpointName = endpointName;
        this.extensionConfig = extensionConfig;
    }

    @Override
    public Object getProperty(String name) {
        Assert.notNull(extensionConfig, "ExtensionConfig not defined!");
        ExtensionConfig ec = extensionConfig.get();
        // Returning null reports the property as absent, so Spring goes on to the other property
        // sources.
        if (ec == null) {
            LOG.warn("Endpoint {} defined, but ExtensionConfig is null", endpointName);
            return null;
        }
        DefaultExtensionEndpoint endpoint = ec.getEndpoint(endpointName);
        if (endpoint == null) {
            LOG.warn("Endpoint {} not found, possibly removed.", endpointName);
            return null;
        }
        Assert.notNull(endpoint.configuration(), "Endpoint configuration cannot be null");
        // The endpoint's configuration must not be null. A name missing from it yields whatever
        // that configuration's get returns.
        return endpoint.configuration().get(name);
    }
    
}
