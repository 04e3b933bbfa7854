package com.zenrelor.agent.http.outbound;

import org.apache.hc.client5.http.ConnectionKeepAliveStrategy;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultConnectionKeepAliveStrategy;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;

/**
 * Derives a keep-alive duration from the response's Keep-Alive header, scaled by a multiplier,
 * with a fixed fallback.
 */
public class GatewayConnectionKeepAliveStrategy implements ConnectionKeepAliveStrategy {

    private final Timeout defaultDuration;
    private final double multiplier;

    public GatewayConnectionKeepAliveStrategy(Timeout defaultDuration, double multiplier) {
        this.defaultDuration = defaultDuration;
        this.multiplier = multiplier;
    }

    /**
     * Returns keep-alive duration according to the 'keep-alive' header. If the
     * 'keep-alive' value is missing or invalid, this method returns the configured
     * default duration, otherwise the 'keep-alive' value from the response header
     * multiplied by the configured multiplier.
     */
    @Override
    public Timeout getKeepAliveDuration(final HttpResponse response, final HttpContext context) {
        long aliveMillis;
        // A missing, invalid, zero or negative timeout value counts as no usable value and falls
        // back to defaultDuration. The default strategy reads the header; without a usable value it
        // falls back to the request config's keep-alive, which is set to zero here.
        HttpClientContext noFallback = HttpClientContext.create();
        noFallback.setRequestConfig(RequestConfig.custom().setConnectionKeepAlive(TimeValue.ZERO_MILLISECONDS).build());
        long duration = DefaultConnectionKeepAliveStrategy.INSTANCE.getKeepAliveDuration(response, noFallback).toMilliseconds();
        if (duration > 0) {
            // For example, "timeout=10" gives 10000 ms, and with multiplier 0.8 that becomes 8000
            // ms. The cast drops any fraction.
            aliveMillis = (long) (duration * multiplier);
        } else {
            aliveMillis = defaultDuration.toMilliseconds();
        }
        return Timeout.ofMilliseconds(aliveMillis);
    }
}
