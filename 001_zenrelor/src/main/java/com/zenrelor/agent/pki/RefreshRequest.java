/*
 * Holds a certificate refresh request: a PEM-encoded PKCS#10 CSR wrapped in a one-field record
 * that getPayload returns, with getEndpoint giving the API path. The constructor is private, so
 * instances come only from builder(), whose build signs the CSR with the builder's key pair. The
 * CSR copies the subject of the certificate given to setCertificate.
 */
package com.zenrelor.agent.pki;

import com.zenrelor.agent.ApplicationRuntimeException;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.springframework.util.Assert;

/**
 * Refresh certificate request.
 */
class RefreshRequest extends CertificateRequest {
  @Override
  public final String getEndpoint() {
    return "/on_prem_api/refresh";
  }

  public record RefreshRequestEntity(
    String csr
  ) {
  }

  private final RefreshRequestEntity entity;

  @Override
  public final Record getPayload() {
    return entity;
  }

  private RefreshRequest(final KeyPair keys, final String pem) {
    super(keys);
    entity = new RefreshRequestEntity(pem);
  }

  /**
   * setCertificate must be called before build; otherwise build dereferences a null certificate,
   * and the resulting exception is rethrown as ApplicationRuntimeException.
   */
  public static class RefreshRequestBuilder extends CertificateRequestBuilder<RefreshRequestBuilder> {
    private X509Certificate certificate;

    public RefreshRequestBuilder setCertificate(final X509Certificate certificate) {
      Assert.notNull(certificate, "Certificate must be non-null");
      this.certificate = certificate;
      return this;
    }

    public X509Certificate getCertificate() {
      return certificate;
    }

    private RefreshRequestBuilder() {
    }

    @Override
    public final RefreshRequest build() {
      String csr;
      // generate PKCS#10 CSR encoded in PEM format
      try (StringWriter sw = new StringWriter()) {
        // The PEM writer is closed before sw.toString() reads the buffer, so the complete
        // BEGIN/END block is captured.
        try (JcaPEMWriter pw = new JcaPEMWriter(sw)) {
          pw.writeObject(
              PKI.generateClientCsr(this.getKeys(), certificate.getSubjectX500Principal())
          );
          pw.flush();
        }
        csr = sw.toString();
      } catch (Exception e) {
        throw new ApplicationRuntimeException("Failed to generate client certificate request", e);
      }
      return new RefreshRequest(getKeys(), csr);
    }
  }

  public static RefreshRequestBuilder builder() {
    return new RefreshRequestBuilder();
  }
}
