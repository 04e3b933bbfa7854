/*
 * Trust manager whose check methods only log the offered chain at debug level and return, so no
 * client or server chain is ever rejected.
 */
package com.zenrelor.agent.pki;

import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Trust manager that trusts all servers */
class TrustAllTrustManager implements X509TrustManager {
  private static final Logger LOG = LoggerFactory.getLogger(TrustAllTrustManager.class);

  @Override
  public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) {
    LOG.debug(
        "Checking if CLIENT certificate chain is trusted: auth type: {} certs: {}",
        authType,
        Arrays.asList(x509Certificates));
  }

  @Override
  public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) {
    LOG.debug(
        "Checking if SERVER certificate chain is trusted: auth type: {} certs: {}",
        authType,
        Arrays.asList(x509Certificates));
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    // An empty array names no issuers to peers.
    return new X509Certificate[0];
  }
}
