/*
 * Writes propagation fields into Spring HttpHeaders, replacing any existing values of that header;
 * a null carrier is skipped without error.
 */
package com.zenrelor.agent.telemetry.trace.propagation;

import io.opentelemetry.context.propagation.TextMapSetter;

import org.jetbrains.annotations.Nullable;
import org.springframework.http.HttpHeaders;

public class HttpHeadersTextMapSetter implements TextMapSetter<HttpHeaders> {
    @Override
    public void set(@Nullable HttpHeaders carrier, String key, String value) {
        if (carrier != null) {
            carrier.set(key, value);
        }
    }
}
