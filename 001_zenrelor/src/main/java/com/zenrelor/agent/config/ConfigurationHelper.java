/*
 * Builds Vert.x HTTP client settings and proxy settings from the agent configuration.
 * getHttpOptions reads the http section and takes TLS material from its ssl subsection through
 * ZenrelorSSLContext. It also reuses getProxyOptions on the same section for a nested proxy block.
 */
package com.zenrelor.agent.config;

import com.zenrelor.agent.pki.ZenrelorSSLContext;

import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.net.KeyCertOptions;
import io.vertx.core.net.ProxyOptions;
import io.vertx.core.net.TrustOptions;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.PropertyResolver;

public class ConfigurationHelper {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationHelper.class);

    /**
     * Reads the top-level proxy section and hands it to HttpProxyConfig together with the
     * overrides from the PropertyResolver. A missing section is passed as an empty one.
     */
    public static Optional<HttpProxyConfig> getProxyOptions(PropertyResolver overrides, Configuration root) {
        return HttpProxyConfig.fromConfiguration(overrides, Objects.requireNonNull(root).getSection("proxy"));
    }

    public static HttpClientOptions getHttpOptions(Configuration root) {
        var section = Objects.requireNonNull(root).getSection("http");
        // Defaults when absent: connect timeout 5000 ms, pool size 500 taken from concurrency,
        // keep-alive on, header size 8192 bytes.
        HttpClientOptions options = new HttpClientOptions()
            .setConnectTimeout(section.getIntegerOrDefault("connectTimeout", (int) Duration.ofSeconds(5).toMillis()))
            .setMaxPoolSize(section.getIntegerOrDefault("concurrency", 500))
            .setKeepAlive(section.getBooleanOrDefault("keepAlive", true))
            .setMaxHeaderSize(section.getIntegerOrDefault("maxHeaderSize", 8192));

        var ssl = ZenrelorSSLContext.fromConfiguration(section.getSection("ssl"));
        Boolean legacyTrustAll = section.getBoolean("trustAll");
        if (legacyTrustAll != null) {
            LOG.warn("Move configuration option http.trustAll into http.ssl.trustAll as described here:\n"
                + "https://docs.vendor.example/on-prem/agents/connection/profile.html#http-profile");
        }
        // A trustAll set directly under http wins over http.ssl.trustAll; when trust-all is on, no
        // trust manager is installed.
        boolean trustAll = Objects.requireNonNullElse(legacyTrustAll, ssl.getTrustAll());
        options.setTrustAll(trustAll);
        if (!trustAll) {
            options.setTrustOptions(TrustOptions.wrap(ssl.getTrustManagerFactory()));
        }
        Boolean legacyVerifyHost = section.getBoolean("verifyHost");
        if (legacyVerifyHost != null) {
            LOG.warn("Move configuration option http.verifyHost into http.ssl.verifyHost option as described here:\n"
                + "https://docs.vendor.example/on-prem/agents/connection/profile.html#http-profile");
        }
        // Same precedence as trustAll: http.verifyHost wins over http.ssl.verifyHost.
        boolean verifyHost = Objects.requireNonNullElse(legacyVerifyHost, ssl.getVerifyHost());
        options.setVerifyHost(verifyHost);
        // Key material is set whether or not trust-all is on.
        options.setKeyCertOptions(KeyCertOptions.wrap(ssl.getKeyManagerFactory()));
        // When the SSL settings name a protocol, it becomes the only enabled one; otherwise the
        // Vert.x defaults stay.
        ssl.getNonDefaultProtocol()
            .map(Set::of)
            .ifPresent(options::setEnabledSecureTransportProtocols);

        // The proxy comes from http.proxy with no overrides, since the empty resolver supplies
        // none; each bypass host is added as a non-proxy host.
        getProxyOptions(EmptyPropertyResolver.INSTANCE, section)
            .ifPresent(proxy -> {
                options.setProxyOptions(new ProxyOptions()
                    .setHost(proxy.host())
                    .setPort(proxy.port())
                    .setUsername(proxy.username())
                    .setPassword(proxy.password()));
                proxy.bypassHosts().forEach(options::addNonProxyHost);
            });

        return options;
    }

    private ConfigurationHelper() {
    }
}
