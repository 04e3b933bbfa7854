/*
 * Reads propagation fields from Netty HttpHeaders: keys come from names(), get returns Netty's
 * first value for the header, and a null carrier yields null.
 */
package com.zenrelor.agent.telemetry.trace.propagation;

import io.netty.handler.codec.http.HttpHeaders;
import io.opentelemetry.context.propagation.TextMapGetter;

import org.jetbrains.annotations.Nullable;

public class NettyHttpHeadersTextMapGetter implements TextMapGetter<HttpHeaders> {
    @Override
    public Iterable<String> keys(HttpHeaders carrier) {
        return carrier.names();
    }

    @Override
    @Nullable
    public String get(@Nullable HttpHeaders carrier, String key) {
        if (carrier == null) {
            return null;
        }
        return carrier.get(key);
    }
}
