/*
 * Configures an Apache HttpClient 5 builder to route requests through an optional HTTP proxy
 * described by an HttpProxyConfig. Proxy credentials are added only when both a username and a
 * password are present. The single static method changes the builder it is given and returns that
 * same builder, so the call can sit inside a builder chain.
 */
package com.zenrelor.agent.config;

import javax.annotation.Nullable;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.HttpHost;
import org.springframework.util.Assert;

public class HttpClientSupport {

    /**
     * Private, so this holder of a static helper is never instantiated.
     */
    private HttpClientSupport() {
    }

    /**
     * Applies HTTP proxy configuration to the httpClientBuilder only when HTTP proxy configuration is provided.
     * Otherwise, no modifications are applied.
     * @param builder httpClientBuilder
     * @param proxyConfig proxy configuration
     * @return modified httpClientBuilder
     */
    public static HttpClientBuilder applyProxyConfig(HttpClientBuilder builder,
                                                     @Nullable HttpProxyConfig proxyConfig) {
        Assert.notNull(builder, "builder not provided");
        // A null config means no proxy, and the builder is returned unchanged.
        if (proxyConfig != null) {
            HttpHost proxy = new HttpHost(proxyConfig.host(), proxyConfig.port());
            builder.setProxy(proxy);
            if (proxyConfig.username() != null && proxyConfig.password() != null) {
                Credentials credentials = new UsernamePasswordCredentials(
                        proxyConfig.username(), proxyConfig.password().toCharArray());
                // The credentials are bound to the proxy's host and port only, so requests to
                // other hosts are not offered them.
                AuthScope authScope = new AuthScope(proxy.getHostName(), proxy.getPort());
                var credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(authScope, credentials);
                builder.setDefaultCredentialsProvider(credsProvider);
            }
        }
        return builder;
    }

}
