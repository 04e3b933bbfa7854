/*
 * An SSLSocketFactory that forwards every call to the factory created from the calling thread's
 * ZenrelorSSLContext when the instance is constructed. Code that can only name a socket factory
 * class, not pass an instance, can still get the agent's TLS settings through the public
 * no-argument constructor or the static getDefault. Constructing an instance on a thread without
 * an installed context throws IllegalStateException from ZenrelorSSLContext.getContext.
 */
package com.zenrelor.agent.pki;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/** Zenrelor's socket factory backed by {@link ZenrelorSSLContext} */
public class ZenrelorSocketFactory extends SSLSocketFactory {
  private static final Logger LOG = LoggerFactory.getLogger(ZenrelorSocketFactory.class);
  private final SSLSocketFactory localFactory;

  public ZenrelorSocketFactory() {
    // Each new instance builds a new SSLContext, so it reflects the context installed at
    // construction time, not later changes.
    this(ZenrelorSSLContext.getContextSocketFactory());
  }

  private ZenrelorSocketFactory(SSLSocketFactory localFactory) {
    Assert.notNull(localFactory, "SocketFactory cannot be null");
    this.localFactory = localFactory;
  }

  @SuppressWarnings("all")
  public static SocketFactory getDefault() {
    return new ZenrelorSocketFactory();
  }

  @Override
  public Socket createSocket() throws IOException {
    // An unconnected socket from the delegate, which the caller connects later; the TLS settings
    // are already those of the delegate.
    return localFactory.createSocket();
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
    return localFactory.createSocket(host, port);
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return localFactory.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return localFactory.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
    // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
    // socket also closes the underlying one.
    return localFactory.createSocket(socket, host, port, autoClose);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
      throws IOException, UnknownHostException {
    return localFactory.createSocket(host, port, localHost, localPort);
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return localFactory.createSocket(host, port);
  }

  @Override
  public Socket createSocket(
      InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    return localFactory.createSocket(address, port, localAddress, localPort);
  }
}
