/*
 * Sends OpenTelemetry export payloads through Spring's RestOperations. send serializes the
 * marshaler into an in-memory buffer and, when trace logging is on, also logs a JSON rendering. It
 * then POSTs the bytes to "/v2/traces", using the content type and headers from the
 * HttpSenderConfig. The result goes to onResponse or onError. All of this runs synchronously on
 * the caller's thread, so the callbacks have run before send returns.
 */
package com.zenrelor.agent.telemetry.trace.export;

import io.opentelemetry.exporter.internal.http.HttpSender;
import io.opentelemetry.exporter.internal.http.HttpSenderConfig;
import io.opentelemetry.exporter.internal.marshal.Marshaler;
import io.opentelemetry.sdk.common.CompletableResultCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.web.client.RestOperations;

public class RestOperationsHttpSender implements HttpSender {

    private static final Logger LOG = LoggerFactory.getLogger(RestOperationsHttpSender.class);

    private final HttpSenderConfig httpSenderConfig;
    private final RestOperations httpClient;

    public RestOperationsHttpSender(HttpSenderConfig httpSenderConfig, RestOperations httpClient) {
        this.httpSenderConfig = httpSenderConfig;
        this.httpClient = httpClient;
    }

    @Override
    public void send(
            Marshaler marshaler,
            int contentLength,
            Consumer<Response> onResponse,
            Consumer<Throwable> onError) {
        // The payload is fully buffered, so the Content-Length header below comes from the buffer
        // size.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            marshaler.writeBinaryTo(out);
        } catch (IOException e) {
            // A serialization failure ends the call here: nothing is sent and onError receives the
            // IOException.
            LOG.warn("Failed to serialize traces", e);
            onError.accept(e);
            return;
        }
        // The JSON rendering is a second serialization pass, done only for trace logging. If it
        // fails, the failure is logged and the send still goes ahead.
        if (LOG.isTraceEnabled()) {
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                marshaler.writeJsonTo(outputStream);
                LOG.trace("Sending traces: {}", outputStream);
            } catch (IOException e) {
                LOG.trace("Failed to dump exported traces", e);
            }
        }

        // Content-Type and Accept both use the configured content type. This builder runs outside
        // the try below, so an unparsable type throws straight to the caller instead of reaching
        // onError.
        RequestEntity<byte[]> request = RequestEntity.post("/v2/traces")
                .contentType(MediaType.parseMediaType(this.httpSenderConfig.getContentType()))
                .accept(MediaType.parseMediaType(this.httpSenderConfig.getContentType()))
                .headers(httpHeaders -> {
                    // The supplier is queried on every request, so headers can differ between
                    // exports. A null map adds nothing, and a header with several values gets one
                    // add call per value.
                    Map<String, List<String>> headers = this.httpSenderConfig.getHeadersSupplier().get();
                    if (headers != null) {
                        headers.forEach((header, values) -> values.forEach(value -> httpHeaders.add(header, value)));
                    }
                }).contentLength(out.size())
                .body(out.toByteArray());

        try {
            // Any exception from the exchange reaches onError. This covers transport failures and
            // any error statuses the configured client turns into exceptions.
            var response = this.httpClient.exchange(request, byte[].class);
            onResponse.accept(new Response() {
                                  // Caches the body after the first read, so repeated calls return
                                  // the same array.
                                  byte[] bodyBytes;

                                  @Override
                                  public int statusCode() {
                                      return response.getStatusCode().value();
                                  }

                                  @Override
                                  public String statusMessage() {
                                      // HttpStatus.valueOf throws IllegalArgumentException for a
                                      // code Spring does not define, such as 599.
                                      return HttpStatus.valueOf(response.getStatusCode().value()).getReasonPhrase();
                                  }

                                  @Override
                                  public byte[] responseBody() throws IOException {
                                      if (bodyBytes == null) {
                                          bodyBytes = response.getBody();
                                      }
                                      return bodyBytes;
                                  }
                              }
            );
        } catch (Exception e) {
            LOG.warn("Failed to send traces", e);
            onError.accept(e);
        }
    }

    @Override
    public CompletableResultCode shutdown() {
        // This sender holds no resources of its own, so shutdown succeeds at once.
        return CompletableResultCode.ofSuccess();
    }

}
