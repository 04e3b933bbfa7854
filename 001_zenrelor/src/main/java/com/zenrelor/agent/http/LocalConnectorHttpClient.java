/*
 * Implements ConnectorHttpClient over the in-process StreamingConnector. Each request handler
 * opens a local endpoint on start and writes the request line and headers as bytes. It then feeds
 * body buffers as they arrive and a final chunk on complete. The connector parses the response
 * with a ResponseParser, which reports head, body parts and exactly one completion or failure to
 * the caller's handler. Calls must come in the order start, write any number of times, then
 * complete; cancel or release closes the endpoint.
 */
package com.zenrelor.agent.http;

import com.zenrelor.agent.http.connector.ConnectorHttpClient;
import com.zenrelor.agent.http.connector.ConnectorHttpRequestHandler;
import com.zenrelor.agent.http.connector.ConnectorHttpResponseHandler;
import com.zenrelor.agent.net.jetty.StreamingConnector;

import java.io.EOFException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.http.HttpException;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpParser;
import org.eclipse.jetty.http.HttpVersion;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Sends requests to the embedded Jetty through the in-process StreamingConnector. The request is
 * written as HTTP/1.1 bytes; a body without a Content-Length is sent chunked. The response is
 * parsed back and handed to the response handler.
 */
public class LocalConnectorHttpClient implements ConnectorHttpClient {
    private static final byte[] CRLF = "\r\n".getBytes(StandardCharsets.US_ASCII);

    private final StreamingConnector connector;

    public LocalConnectorHttpClient(StreamingConnector connector) {
        this.connector = connector;
    }

    @Override
    public ConnectorHttpRequestHandler createRequest(ConnectorHttpResponseHandler responseHandler) {
        return new ConnectorHttpRequestHandler() {
            // Null until start. release() checks for null, so releasing a request that never
            // started does nothing.
            private StreamingConnector.LocalEndPoint endPoint;
            // Decided once in start from the caller's headers; it then governs every write and
            // complete.
            private boolean chunked;

            @Override
            public void start(HttpMethod method, URI uri, HttpHeaders headers) {
                endPoint = connector.startRequest(new ResponseParser(responseHandler));
                endPoint.setHeadResponse(HttpMethod.HEAD.equals(method));

                var head = new StringBuilder()
                        .append(method.name()).append(' ').append(uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath());
                if (uri.getRawQuery() != null) {
                    head.append('?').append(uri.getRawQuery());
                }
                head.append(" HTTP/1.1\r\n");
                // HTTP/1.1 requires a Host header, so the URI's authority, e.g. "h:8080", is used
                // unless the caller set one.
                if (!headers.containsKey(HttpHeaders.HOST)) {
                    head.append("Host: ").append(uri.getRawAuthority()).append("\r\n");
                }
                // Without a Content-Length, the body's end cannot be known in advance, so chunked
                // framing marks it instead.
                chunked = !headers.containsKey(HttpHeaders.CONTENT_LENGTH);
                headers.forEach((name, values) -> {
                    // Framing is decided here; the caller's transfer coding does not apply to the
                    // bytes written below.
                    if (!HttpHeaders.TRANSFER_ENCODING.equalsIgnoreCase(name) && !HttpHeaders.CONNECTION.equalsIgnoreCase(name)) {
                        values.forEach(value -> head.append(name).append(": ").append(value).append("\r\n"));
                    }
                });
                if (chunked) {
                    head.append("Transfer-Encoding: chunked\r\n");
                }
                // One request per endpoint: Jetty closes it after the response.
                head.append("Connection: close\r\n\r\n");
                // The head is encoded as UTF-8, so non-ASCII header values are sent as their UTF-8
                // bytes.
                endPoint.addInput(ByteBuffer.wrap(head.toString().getBytes(StandardCharsets.UTF_8)));
            }

            @Override
            public void write(ByteBuffer bb) {
                // In chunked mode a zero-size chunk is the terminator, so an empty write must not
                // produce one and end the body early.
                if (!bb.hasRemaining()) {
                    return;
                }
                if (chunked) {
                    // Each buffer becomes one chunk: a hex size line, the bytes, then CRLF. For
                    // example, 300 bytes give "12c\r\n", the 300 bytes and "\r\n". copy drains bb,
                    // so the caller sees it consumed.
                    endPoint.addInput(ByteBuffer.wrap((Integer.toHexString(bb.remaining()) + "\r\n").getBytes(StandardCharsets.US_ASCII)),
                            copy(bb), ByteBuffer.wrap(CRLF));
                } else {
                    endPoint.addInput(copy(bb));
                }
            }

            @Override
            public void complete() {
                if (chunked) {
                    // A zero-size last chunk with an empty trailer ends a chunked body. With a
                    // Content-Length, the length itself marks the end.
                    endPoint.addInput(ByteBuffer.wrap("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII)));
                }
            }

            @Override
            public void cancel() {
                release();
            }

            @Override
            public void release() {
                // Cancel and release both land here. The isOpen check means a second call, or a
                // call after Jetty has closed the endpoint, closes nothing twice.
                if (endPoint != null && endPoint.isOpen()) {
                    endPoint.close();
                }
            }
        };
    }

    @Override
    public String nameForLogging() {
        return "connector";
    }

    /**
     * Copies the remaining bytes into a new heap buffer flipped for reading. The source's position
     * moves to its limit.
     */
    private static ByteBuffer copy(ByteBuffer buffer) {
        ByteBuffer copy = ByteBuffer.allocate(buffer.remaining());
        copy.put(buffer).flip();
        return copy;
    }

    /**
     * Turns the parser's callbacks into the handler's head, body parts and completion. Once the
     * response is complete or failed, later callbacks are ignored.
     */
    private static final class ResponseParser implements HttpParser.ResponseHandler {
        private final ConnectorHttpResponseHandler handler;
        /**
         * Collects every parsed header, repeated names included, until headerComplete hands them
         * over.
         */
        private final HttpHeaders headers = new HttpHeaders();
        private int status;
        private String reason;
        /**
         * Ensures the handler gets at most one of completed or failed, e.g. when an early EOF
         * follows messageComplete.
         */
        private boolean done;

        ResponseParser(ConnectorHttpResponseHandler handler) {
            this.handler = handler;
        }

        @Override
        public void startResponse(HttpVersion version, int status, String reason) {
            this.status = status;
            this.reason = reason;
        }

        @Override
        public void parsedHeader(HttpField field) {
            headers.add(field.getName(), field.getValue());
        }

        @Override
        public boolean headerComplete() {
            handler.onHead(status, reason, headers);
            // Returning false keeps the parser going. Only messageComplete returns true, which
            // makes the parser stop at the end of the message.
            return false;
        }

        @Override
        public boolean content(ByteBuffer item) {
            // The handler gets its own copy, so it can keep the bytes after this callback returns.
            handler.onBodyPart(copy(item));
            return false;
        }

        @Override
        public boolean contentComplete() {
            return false;
        }

        @Override
        public boolean messageComplete() {
            if (!done) {
                done = true;
                handler.completed();
            }
            return true;
        }

        @Override
        public void earlyEOF() {
            if (!done) {
                done = true;
                handler.failed(new EOFException("Connection closed before the response was complete"));
            }
        }

        @Override
        public void badMessage(HttpException failure) {
            if (!done) {
                done = true;
                // HttpException is an interface in Jetty, so the cast selects failed(Throwable).
                handler.failed((Throwable) failure);
            }
        }
    }
}
