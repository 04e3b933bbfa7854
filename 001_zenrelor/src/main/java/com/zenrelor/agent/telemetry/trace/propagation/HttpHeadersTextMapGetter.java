/*
 * Reads trace propagation fields from Spring HttpHeaders during OpenTelemetry extraction. get
 * returns the first value of the named header, or null when the carrier is null or the header is
 * absent.
 */
package com.zenrelor.agent.telemetry.trace.propagation;

import io.opentelemetry.context.propagation.TextMapGetter;

import org.jetbrains.annotations.Nullable;
import org.springframework.http.HttpHeaders;

public class HttpHeadersTextMapGetter implements TextMapGetter<HttpHeaders> {
    @Override
    public Iterable<String> keys(HttpHeaders carrier) {
        return carrier.keySet();
    }

    @Override
    @Nullable
    public String get(@Nullable HttpHeaders carrier, String key) {
        if (carrier == null) {
            return null;
        }
        return carrier.getFirst(key);
    }
}
