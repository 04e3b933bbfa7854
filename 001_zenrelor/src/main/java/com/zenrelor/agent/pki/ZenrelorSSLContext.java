/*
 * Builds TLS settings from configuration and turns them into SSLContext and socket factories.
 * fromConfiguration reads server trust certificates, an optional client certificate chain with its
 * private key, the trustAll and verifyHost flags and the protocol, then checks that the client
 * chain and key are given together. A context is installed per thread with setContext and read
 * back with getContext or getContextSocketFactory. The installed value is inherited by threads
 * started afterwards, and removeContext clears it. Each newSSLContext call creates fresh trust and
 * key manager factories and a new SSLContext, so nothing is reused between calls.
 */
package com.zenrelor.agent.pki;

import com.google.common.base.Preconditions;
import com.zenrelor.agent.config.ConfigParserException;
import com.zenrelor.agent.config.Configuration;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Static class holding application's SSL Context */
public class ZenrelorSSLContext {
  private static final Logger LOG = LoggerFactory.getLogger(ZenrelorSSLContext.class);

  // NOTE: InheritableThreadLocal, so that threads which
  // don't directly set the context will still have it.
  // Use removeContext when you are done.
  private static final ThreadLocal<ZenrelorSSLContext> CONTEXT = new InheritableThreadLocal<>();

  private static final String DEFAULT_PROTOCOL = "TLS";

  /**
   * Empty when 'pem' is not configured; paired with privateKey, which is then null.
   */
  private final List<X509Certificate> clientCertificateChain;
  private final PrivateKey privateKey;
  /**
   * Certificates trusted for server verification; ignored whenever trustAll is true.
   */
  private final List<X509Certificate> serverCertificateChain;
  private final boolean trustAll;
  private final boolean verifyHost;
  private final String protocolSpec;

  private ZenrelorSSLContext(
      String protocolSpec,
      List<X509Certificate> clientCertificateChain,
      PrivateKey privateKey,
      List<X509Certificate> serverCertificateChain,
      boolean trustAll,
      boolean verifyHost) {
    this.protocolSpec = Objects.requireNonNull(protocolSpec);
    this.clientCertificateChain = clientCertificateChain;
    this.privateKey = privateKey;
    this.serverCertificateChain = serverCertificateChain;
    this.trustAll = trustAll;
    this.verifyHost = verifyHost;
  }

  public static void setContext(ZenrelorSSLContext context) {
    // An existing context is logged but still replaced, so the last call wins.
    if (CONTEXT.get() != null) {
      LOG.warn("ZenrelorSSLContext already installed for the current thread! {}", CONTEXT.get());
    }
    CONTEXT.set(context);
  }

  public static void removeContext() {
    CONTEXT.remove();
  }

  public static ZenrelorSSLContext getContext() {
    final ZenrelorSSLContext context = CONTEXT.get();
    // Callers must have installed a context on this thread or an ancestor thread; otherwise every
    // socket factory lookup fails here.
    if (context == null) {
      throw new IllegalStateException("ZenrelorSSLContext not found for the current thread.");
    }
    return context;
  }

  public static SSLSocketFactory getContextSocketFactory() {
    return ZenrelorSSLContext.getContext().newSocketFactory();
  }

  private static String getProtocolFromConfiguration(final Configuration config) {
    // Example: strict true and no protocol key gives "TLSv1.3"; an explicit protocol or
    // protocolLevel value always overrides the strict default.
    final boolean strict = config.getBooleanOrDefault("strict", false);

    final String defaultProtocol = strict ? "TLSv1.3" : "TLS";

    return config.getStringOrDefault(
        Configuration.Keys.oneOf("protocol", "protocolLevel"), defaultProtocol);
  }

  /**
   * Returns the protocol if a non-default value, else {@code Optional.empty()}.
   *
   * @return non-default protocol
   */
  public Optional<String> getNonDefaultProtocol() {
    // The comparison ignores case, so "tls" also yields empty, while "TLSv1.2" is returned.
    return Optional.of(protocolSpec).filter(Predicate.not("TLS"::equalsIgnoreCase));
  }

  /**
   * Reads SSL context from a configuration. Errors in configuration
   * will lead to exceptions and stop whole application from starting.
   *
   * @param config Configuration to load from
   * @return Zenrelor's SSL context from supplied configuration
   */
  public static ZenrelorSSLContext fromConfiguration(final Configuration config) {
    List<X509Certificate> serverCertificateChain =
        config.convertFromString("cert", cert -> List.of(PKI.loadCerts(cert)), List.of());
    List<X509Certificate> clientCertificateChain =
        config.convertFromString("pem", cert -> List.of(PKI.loadCerts(cert)), List.of());
    PrivateKey privateKey = config.convertFromString("key", PKI::loadPrivateKey, null);
    boolean trustAll = config.getBooleanOrDefault("trustAll", false);
    // verifyHost defaults to the opposite of trustAll, so enabling trustAll also turns hostname
    // checks off unless verifyHost is set explicitly.
    boolean verifyHost = config.getBooleanOrDefault("verifyHost", !trustAll);

    if (!serverCertificateChain.isEmpty() && trustAll) {
      LOG.warn(
          ConfigParserException.getMessageWithContext(
              "'cert' will be ignored when 'trustAll' is enabled", config.getContext()));
    }

    // The two sides differ exactly when only one of 'pem' and 'key' is set; for example, pem
    // present and key absent gives false != true, so configuration fails.
    if (clientCertificateChain.isEmpty() != (privateKey == null)) {
      throw new ConfigParserException("Both 'pem' and 'key' must be provided", config.getContext());
    }

    final String protocolSpec = getProtocolFromConfiguration(config);

    return new ZenrelorSSLContext(
        protocolSpec,
        clientCertificateChain,
        privateKey,
        serverCertificateChain,
        trustAll,
        verifyHost);
  }

  public boolean getTrustAll() {
    return trustAll;
  }

  /**
   * Whether hostname verification should be enabled
   *
   * @return whether verifying server hostnames
   */
  public boolean getVerifyHost() {
    return verifyHost;
  }

  /**
   * Server verification against configured certificates needs trustAll off and at least one 'cert'
   * entry.
   */
  public boolean isVerifyServer() {
    return !trustAll && !serverCertificateChain.isEmpty();
  }

  public boolean isVerifyClient() {
    return privateKey != null && !clientCertificateChain.isEmpty();
  }

  public List<X509Certificate> getClientCertificateChain() {
    return clientCertificateChain;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  static TrustManagerFactory getDefaultTrustManagerFactory() throws GeneralSecurityException {
    TrustManagerFactory tmf =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // A null KeyStore makes the factory use the JDK default trust store.
    tmf.init((KeyStore) null);
    return tmf;
  }

  /**
   * Maps checked PKI exceptions to RuntimeException with a readable message; a RuntimeException is
   * rethrown as is, so it is not wrapped twice.
   */
  private static <T> T withRuntimeErrors(Callable<T> callable) {
    try {
      return callable.call();
    } catch (CertificateException e) {
      throw new RuntimeException("Error parsing certificate", e);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("PKI error: " + e, e);
    } catch (UnrecoverableKeyException e) {
      throw new RuntimeException("Cannot decode password-protected private key", e);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Trust managers appropriate to the given configuration.
   *
   * @return trust manager factory based on configuration
   */
  public TrustManagerFactory getTrustManagerFactory() {
    return withRuntimeErrors(
        () -> {
          // trustAll takes precedence over configured server certificates, matching the warning in
          // fromConfiguration.
          if (this.trustAll) {
            LOG.debug("Trust ALL servers");
            return TrustAllManagerFactory.INSTANCE;
          } else if (this.isVerifyServer()) {
            // trust managers from configuration

            TrustManagerFactory tmFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmFactory.init(PKI.createTrustStore(serverCertificateChain));
            LOG.debug("Use trusted server certificate: {}", serverCertificateChain);
            return tmFactory;
          } else {
            // use defaults
            LOG.debug("No trust managers (using JSSE built-in)");
            return getDefaultTrustManagerFactory();
          }
        });
  }

  public KeyManagerFactory getKeyManagerFactory() {
    return withRuntimeErrors(
        () -> {
          // key and certificate from configuration
          if (isVerifyClient()) {
            // The store exists only in memory for this factory, so a one-time password is used:
            // 130 random bits written in base 32, at most 26 characters. The same string must both
            // protect the entry and unlock it in kmf.init, or init fails with
            // UnrecoverableKeyException.
            String password = new BigInteger(130, new SecureRandom()).toString(32);
            KeyStore ks =
                PKI.createKeyStore(
                    this.privateKey, this.clientCertificateChain.toArray(new Certificate[0]), password);
            final KeyManagerFactory kmf =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            LOG.debug("Use client key/certificate: {}, {}", privateKey.getAlgorithm(), clientCertificateChain);
            return kmf;

          } else {
            // use defaults
            LOG.trace("No client certificate");
            // Without a client key and chain, TrustAllKeyManagerFactory.INSTANCE supplies the key
            // managers.
            return TrustAllKeyManagerFactory.INSTANCE;
          }
        });
  }

  /**
   * SSL Context appropriate to the given configuration.
   *
   * @return SSLContext based on configuration
   */
  public SSLContext newSSLContext() {
    return withRuntimeErrors(
        () -> {
          // trust managers from configuration
          LOG.debug("About to create SSL socket context");

          final var tmf = getTrustManagerFactory();
          final var kmf = getKeyManagerFactory();

          SSLContext sslContext = SSLContext.getInstance(protocolSpec);
          // A null SecureRandom lets the JSSE provider choose its default source of randomness.
          sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
          return sslContext;
        });
  }

  public SSLSocketFactory newSocketFactory() {
    return newSSLContext().getSocketFactory();
  }

  /** Trusted server certificates as a {@link KeyStore}, based on configuration */
  public KeyStore getTrustStore()
      throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
    // Fails with IllegalStateException when trustAll is on or no 'cert' is configured.
    Preconditions.checkState(this.isVerifyServer(), "Server certificate is not set");
    LOG.debug("Use trusted server certificate: {}", serverCertificateChain);
    return PKI.createTrustStore(serverCertificateChain);
  }

  public KeyStore getKeyStore()
      throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
    Preconditions.checkState(this.isVerifyClient(), "Client key and certificate are not set");
    LOG.debug("Use client key/certificate: {}, {}", privateKey.getAlgorithm(), clientCertificateChain);
    // Unlike getKeyManagerFactory, this store uses the empty password, so callers can open it with
    // "".
    return PKI.createKeyStore(
        this.privateKey, this.clientCertificateChain.toArray(new Certificate[0]), "");
  }

  public KeyStore getPkcs12KeyStore()
      throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
    Preconditions.checkState(this.isVerifyClient(), "Client key and certificate are not set");
    LOG.debug("Use client key/certificate: {}, {}", privateKey.getAlgorithm(), clientCertificateChain);
    return PKI.createPkcs12KeyStore(
        this.privateKey, this.clientCertificateChain.toArray(new Certificate[0]), "");
  }
}
