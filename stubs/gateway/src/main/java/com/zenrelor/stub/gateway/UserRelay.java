/*
 * Part of the gateway stand-in (see GatewayStandIn): the plain HTTP side. Each request a user
 * sends to the relay port goes to the connected agent as HttpHead, HttpData and HttpClose frames
 * under a new random request id, headers unchanged (so x-forwarded-host and x-forwarded-proto
 * choose an intranet target, and their absence the agent's local routes). The agent's
 * HttpResponseHead, HttpData, HttpClose or AgentError frames come back as the HTTP response. A
 * user who goes away before the answer is complete makes the stand-in send HttpAbort.
 */
package com.zenrelor.stub.gateway;

import com.google.protobuf.ByteString;
import com.zenrelor.agent.ZenrelorRelay;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;

final class UserRelay extends SimpleChannelInboundHandler<HttpObject> {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One relayed request: the user's connection and the agent serving it. */
    static final class Exchange {
        final Channel user;
        final Channel agent;
        boolean headSent;

        Exchange(Channel user, Channel agent) {
            this.user = user;
            this.agent = agent;
        }
    }

    private final GatewayStandIn gateway;
    private ByteString id;
    private Channel agent;

    UserRelay(GatewayStandIn gateway) {
        this.gateway = gateway;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, HttpObject msg) {
        if (msg instanceof HttpRequest request) {
            agent = gateway.agent();
            // With no agent connected, the user gets a 502 at once. Setting id to null makes the
            // body parts of this request fall through the check below and be dropped.
            if (agent == null) {
                id = null;
                reply(ctx.channel(), HttpResponseStatus.BAD_GATEWAY, "No agent connected");
                return;
            }
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            id = ByteString.copyFrom(bytes);
            gateway.exchanges.put(id, new Exchange(ctx.channel(), agent));
            var head = ZenrelorRelay.HttpHead.newBuilder().setRequestId(id).setMethod(request.method().name()).setUrl(request.uri());
            request.headers().forEach(h -> head.addHeaders(ZenrelorRelay.HttpHeader.newBuilder().setKey(h.getKey()).setValue(h.getValue())));
            GatewayStandIn.send(agent, ZenrelorRelay.ProtocolFrame.newBuilder().setHttpHead(head));
        }
        if (msg instanceof HttpContent content && id != null) {
            if (content.content().isReadable()) {
                GatewayStandIn.send(agent, ZenrelorRelay.ProtocolFrame.newBuilder().setHttpData(ZenrelorRelay.HttpData.newBuilder()
                        .setRequestId(id).setPayload(ByteString.copyFrom(content.content().nioBuffer()))));
            }
            if (msg instanceof LastHttpContent) {
                GatewayStandIn.send(agent, ZenrelorRelay.ProtocolFrame.newBuilder().setHttpClose(ZenrelorRelay.HttpClose.newBuilder().setRequestId(id)));
            }
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        if (id != null && gateway.exchanges.remove(id) != null && agent.isActive()) {
            GatewayStandIn.send(agent, ZenrelorRelay.ProtocolFrame.newBuilder().setHttpAbort(ZenrelorRelay.HttpAbort.newBuilder().setRequestId(id)));
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ctx.close();
    }

    /** Writes an agent's response frame to the user whose request it answers. */
    static void fromAgent(Map<ByteString, Exchange> exchanges, ZenrelorRelay.ProtocolFrame frame) {
        switch (frame.getFrameCase()) {
            case HTTP_RESPONSE_HEAD -> {
                var head = frame.getHttpResponseHead();
                Exchange exchange = exchanges.get(head.getRequestId());
                if (exchange == null || exchange.headSent) {
                    return;
                }
                exchange.headSent = true;
                HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
                        new HttpResponseStatus(head.getStatusCode(), head.getStatusMessage()));
                head.getHeadersList().forEach(h -> response.headers().add(h.getKey(), h.getValue()));
                if (!HttpUtil.isContentLengthSet(response)) {
                    HttpUtil.setTransferEncodingChunked(response, true);
                }
                // One request per connection keeps the relay simple.
                response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
                exchange.user.writeAndFlush(response);
            }
            case HTTP_DATA -> {
                Exchange exchange = exchanges.get(frame.getHttpData().getRequestId());
                if (exchange != null) {
                    exchange.user.writeAndFlush(new DefaultHttpContent(Unpooled.wrappedBuffer(frame.getHttpData().getPayload().toByteArray())));
                }
            }
            case HTTP_CLOSE -> {
                Exchange exchange = exchanges.remove(frame.getHttpClose().getRequestId());
                if (exchange != null) {
                    exchange.user.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT).addListener(ChannelFutureListener.CLOSE);
                }
            }
            case AGENT_ERROR -> {
                Exchange exchange = exchanges.remove(frame.getAgentError().getRequestId());
                // An agent error that arrives before the head becomes a 502 that carries the
                // agent's message. Once the head has gone out, its status can no longer change, so
                // the user's connection is just closed and the response ends short.
                if (exchange != null && !exchange.headSent) {
                    reply(exchange.user, HttpResponseStatus.BAD_GATEWAY, frame.getAgentError().getMessage());
                } else if (exchange != null) {
                    exchange.user.close();
                }
            }
            default -> {
            }
        }
    }

    private static void reply(Channel user, HttpResponseStatus status, String message) {
        var response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(message, StandardCharsets.UTF_8));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.TEXT_PLAIN)
                .set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
        HttpUtil.setContentLength(response, response.content().readableBytes());
        user.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }
}
