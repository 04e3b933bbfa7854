/*
 * Writes one relayed exchange back over a Netty channel as binary WebSocket frames, each a
 * serialized protocol frame tagged with the request id. The expected order is one head, any number
 * of body parts, then end; error reports a failure instead. end and lock set locked, after which
 * each writer throws IllegalStateException. ignoreRemaining turns each writer into a silent no-op
 * and is checked before the lock.
 */
package com.zenrelor.agent.net;

import com.google.protobuf.ByteString;
import com.zenrelor.agent.ZenrelorRelay;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.vertx.core.MultiMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentRequestContext {
    private static final Logger LOG = LoggerFactory.getLogger(AgentRequestContext.class);
    private final ByteString requestId;
    private boolean locked = false;
    private boolean headWritten = false;
    private volatile boolean ignoreAll = false;
    private final ChannelHandlerContext context;
    /**
     * Stays -1 until a head is written, and callers read it for metrics.
     */
    private volatile int statusCode = -1;

    public AgentRequestContext(ByteString requestId, ChannelHandlerContext context) {
        this.requestId = requestId;
        this.context = context;
    }

    public boolean hasHead() {
        return headWritten;
    }

    public ByteString getRequestId() {
        return requestId;
    }

    public void head(int statusCode, String statusMessage, io.vertx.core.MultiMap headers) {
        // ignoreAll is checked before the lock, so after ignoreRemaining even a locked stream
        // accepts calls without throwing.
        if (ignoreAll) {
            return;
        }

        verifyUnlocked();
        if (headWritten) {
            throw new IllegalStateException("HEAD is already returned");
        }

        var headBuilder = ZenrelorRelay.HttpResponseHead.newBuilder()
                .setRequestId(requestId)
                .setStatusCode(statusCode)
                .setStatusMessage(statusMessage);

        // A header with several values becomes several key/value entries, e.g. two Set-Cookie
        // values give two entries.
        for (var header : headers.names()) {
            for (var value : headers.getAll(header)) {
                headBuilder.addHeaders(ZenrelorRelay.HttpResponseHead.HttpHeader.newBuilder()
                        .setKey(header)
                        .setValue(value));
            }
        }

        // write only queues the frame; it goes out with the next flush, which end and error
        // perform.
        context.write(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(ZenrelorRelay.ProtocolFrame.newBuilder()
                .setHttpResponseHead(headBuilder)
                .build().toByteArray())));

        // The flags change only after the write call, so a head rejected by the checks above
        // leaves statusCode unchanged.
        headWritten = true;
        this.statusCode = statusCode;
    }

    public int statusCode() {
        return statusCode;
    }

    public void body(ByteString body) {
        if (ignoreAll) {
            return;
        }

        verifyUnlocked();

        context.write(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(ZenrelorRelay.ProtocolFrame.newBuilder()
                .setHttpData(ZenrelorRelay.HttpData.newBuilder()
                        .setRequestId(requestId)
                        .setPayload(body))
                .build().toByteArray())));
    }

    public void end() {
        if (ignoreAll) {
            return;
        }

        verifyUnlocked();

        context.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(ZenrelorRelay.ProtocolFrame.newBuilder()
                .setHttpClose(ZenrelorRelay.HttpClose.newBuilder()
                        .setRequestId(requestId))
                .build().toByteArray())));

        // After the close frame the stream is locked, so a second end throws.
        locked = true;
    }

    public void error(String message) {
        if (ignoreAll) {
            return;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("ERROR: {}", message);
        }
        verifyUnlocked();

        // Unlike end, error flushes its frame without locking the stream.
        context.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(ZenrelorRelay.ProtocolFrame.newBuilder()
                .setAgentError(ZenrelorRelay.AgentError.newBuilder()
                        .setRequestId(requestId)
                        .setMessage(message))
                .build().toByteArray())));
    }

    public void lock() {
        locked = true;
    }

    public boolean isLocked() {
        return locked;
    }

    private void verifyUnlocked() {
        if (locked) {
            throw new IllegalStateException("Stream locked.");
        }
    }

    public boolean isResponseStarted() {
        return headWritten;
    }

    public void ignoreRemaining() {
        this.ignoreAll = true;
    }
}
