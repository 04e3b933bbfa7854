/*
 * Adapts a Netty InetSocketAddress resolver to the generic SocketAddress resolver interface so
 * that a lookup never fails: on a resolution error it logs a warning and completes with the
 * original, unresolved address. Each call hands a promise to resolve or resolveAll. That promise
 * is completed at once if the underlying future is already done, otherwise from a listener on that
 * future. Support checks and close go straight to the wrapped resolver.
 */
package com.zenrelor.agent.net;

import io.netty.resolver.AddressResolver;
import io.netty.resolver.DefaultAddressResolverGroup;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.Promise;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AgentWebSocketAddressResolver implements AddressResolver<SocketAddress> {
    private static final Logger LOG = LoggerFactory.getLogger(AgentWebSocketAddressResolver.class);
    private final EventExecutor executor;
    private final AddressResolver<InetSocketAddress> resolver;

    public AgentWebSocketAddressResolver(EventExecutor executor, AddressResolver<InetSocketAddress> resolver) {
        this.executor = executor;
        this.resolver = resolver;
    }

    public AgentWebSocketAddressResolver(EventExecutor executor) {
        // Uses Netty's shared default resolver group and takes the resolver bound to this
        // executor.
        this(executor, DefaultAddressResolverGroup.INSTANCE.getResolver(executor));
    }

    @Override
    public boolean isSupported(SocketAddress address) {
        return this.resolver.isSupported(address);
    }

    @Override
    public boolean isResolved(SocketAddress address) {
        return this.resolver.isResolved(address);
    }

    private static void resolveDone(SocketAddress address, Promise<SocketAddress> promise, Future<InetSocketAddress> future) {
        if (future.isSuccess()) {
            promise.setSuccess(future.getNow());
        } else {
            LOG.warn("Unable to resolve the address [{}]: {}; Trying to proceed with unresolved one", address, future.cause().getMessage());
            // The promise succeeds with the input address, so the caller proceeds with it
            // unresolved instead of seeing the lookup error.
            promise.setSuccess(address);
        }
    }

    @Override
    public Future<SocketAddress> resolve(SocketAddress address) {
        // The promise comes from the executor given at construction, so its listeners are notified
        // there.
        return this.resolve(address, this.executor.newPromise());
    }

    public Future<SocketAddress> resolve(final SocketAddress address,
                                         final Promise<SocketAddress> promise) {
        var future = this.resolver.resolve(address);
        // If the future is already done, the promise is completed on this thread; both branches
        // run the same resolveDone.
        if (future.isDone()) {
            resolveDone(address, promise, future);
        } else {
            future.addListener(new GenericFutureListener<Future<InetSocketAddress>>() {
                @Override
                public void operationComplete(Future<InetSocketAddress> future) throws Exception {
                    resolveDone(address, promise, future);
                }
            });
        }

        return promise;
    }

    private static void resolveAllDone(SocketAddress address, Promise<List<SocketAddress>> promise, Future<List<InetSocketAddress>> future) {
        if (future.isSuccess()) {
            // The raw cast widens List<InetSocketAddress> to List<SocketAddress>, and List.copyOf
            // then gives an unmodifiable list.
            List<SocketAddress> list = List.copyOf((List) (List<? extends SocketAddress>) future.getNow());
            promise.setSuccess(list);
        } else {
            LOG.warn("Unable to resolve the address [{}]: {}; Trying to proceed with unresolved address", address, future.cause().getMessage());
            // A failed lookup yields a one-element list holding the unresolved address.
            promise.setSuccess(List.of(address));
        }
    }

    @Override
    public Future<List<SocketAddress>> resolveAll(SocketAddress address) {
        return this.resolveAll(address, this.executor.newPromise());
    }

    public Future<List<SocketAddress>> resolveAll(final SocketAddress address, final Promise<List<SocketAddress>> promise) {
        var future = this.resolver.resolveAll(address);
        if (future.isDone()) {
            resolveAllDone(address, promise, future);
        } else {
            future.addListener(new GenericFutureListener<Future<List<InetSocketAddress>>>() {
                @Override
                public void operationComplete(Future<List<InetSocketAddress>> future) throws Exception {
                    resolveAllDone(address, promise, future);
                }
            });
        }

        return promise;
    }

    @Override
    public void close() {
        this.resolver.close();
    }
}
