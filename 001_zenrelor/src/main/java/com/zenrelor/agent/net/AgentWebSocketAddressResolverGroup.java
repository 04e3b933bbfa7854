/*
 * Gives Netty one AgentWebSocketAddressResolver per event executor through a single shared
 * INSTANCE; the private constructor stops any other instance from being created.
 */
package com.zenrelor.agent.net;

import io.netty.resolver.AddressResolver;
import io.netty.resolver.AddressResolverGroup;
import io.netty.util.concurrent.EventExecutor;

import java.net.SocketAddress;

class AgentWebSocketAddressResolverGroup extends AddressResolverGroup<SocketAddress> {
    public static final AgentWebSocketAddressResolverGroup INSTANCE =
            new AgentWebSocketAddressResolverGroup();

    private AgentWebSocketAddressResolverGroup() {
    }

    @Override
    protected AddressResolver<SocketAddress> newResolver(EventExecutor executor) throws Exception {
        // Netty's AddressResolverGroup calls this and caches the result for each executor.
        return new AgentWebSocketAddressResolver(executor);
    }
}
