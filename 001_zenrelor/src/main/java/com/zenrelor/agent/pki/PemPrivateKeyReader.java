/*
 * Reads one private key in PEM form, either from a file path or from bytes already in memory, and
 * returns it as a JCA PrivateKey. read walks the PEM objects, skipping leading object-identifier
 * entries, and accepts an unencrypted PKCS#8 key, a PKCS#1 key pair or an encrypted PKCS#8 key.
 * The encrypted form is decrypted by decryptPrivateKey with the stored password. Nothing is
 * cached: every getPrivateKey call opens and parses the source again.
 */
package com.zenrelor.agent.pki;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.Objects;

import javax.crypto.BadPaddingException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.crypto.io.InvalidCipherTextIOException;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

/**
 * Utility class to read private keys in PEM format.
 *
 */
public class PemPrivateKeyReader {
  /**
   * A non-null fileName selects file input; otherwise pemContent is read.
   */
  protected final String fileName;
  protected final byte[] pemContent;
  protected final String password;

  public PemPrivateKeyReader(String fileName) {
    this.fileName = fileName;
    this.pemContent = null;
    // The file constructor has no password argument, so an encrypted PKCS#8 key file is tried with
    // the empty password.
    this.password = "";
  }

  public PemPrivateKeyReader(byte[] pemEncoded, String password) {
    this.fileName = null;
    this.pemContent = pemEncoded;
    // A null password becomes "", so decryptPrivateKey can always call toCharArray.
    this.password = Objects.requireNonNullElse(password, "");
  }

  public PemPrivateKeyReader(byte[] pemEncoded) {
    this(pemEncoded, "");
  }

  /**
   * Extract private key from keyFile.
   *
   * @return Parsed private key
   * @throws IOException on IO error
   */
  public PrivateKey getPrivateKey() throws IOException {
    return read();
  }

  private PrivateKey read() throws IOException {
    Object pkObject;

    InputStream source;
    if (this.fileName == null) {
      source = new ByteArrayInputStream(this.pemContent);
    } else {
      // A missing file throws FileNotFoundException here, outside the try, so it reaches the
      // caller unwrapped instead of as the "Failed to read" IOException.
      source = new FileInputStream(this.fileName);
    }

    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(source, StandardCharsets.UTF_8))) {
      PEMParser parser = new PEMParser(reader);
      // Object-identifier entries, such as a curve-parameters block placed before the key, are
      // skipped so the first real object is examined; readObject returns null at the end of input.
      do {
        pkObject = parser.readObject();
      } while (pkObject instanceof ASN1ObjectIdentifier);
    } catch (Exception e) {
      throw new IOException("Failed to read PKCS#1 or PKCS#8 PEM file", e);
    }

    // A PEMKeyPair is what a PKCS#1 "RSA PRIVATE KEY" block yields, and only its private part is
    // kept; any other first object, such as a certificate, is rejected.
    var pkInfo = switch (pkObject) {
      case null -> throw new IOException("No private key found");
      case PrivateKeyInfo pki -> pki;
      case PKCS8EncryptedPrivateKeyInfo privateKeyInfo -> decryptPrivateKey(privateKeyInfo);
      case PEMKeyPair pemKeyPair -> pemKeyPair.getPrivateKeyInfo();
      default -> throw new IOException(
          "Unsupported private key format (" + pkObject.getClass() + ")");
    };

    try {
      return new JcaPEMKeyConverter().getPrivateKey(pkInfo);
    } catch (Exception e) {
      throw new IOException(
          "Failed to parse PKCS#1 or PKCS#8 private key", e);
    }
  }

  private PrivateKeyInfo decryptPrivateKey(PKCS8EncryptedPrivateKeyInfo encryptedKey)
      throws IOException {
    JcePKCSPBEInputDecryptorProviderBuilder idpBuilder = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(
        PKI.BC.get());

    InputDecryptorProvider idp = idpBuilder.build(password.toCharArray());

    try {
      return encryptedKey.decryptPrivateKeyInfo(idp);
    } catch (PKCSException e) {
      // A BadPaddingException nested two levels down is what a wrong password usually produces, so
      // that case gets a hint; other failures keep the library message.
      if (e.getCause() instanceof InvalidCipherTextIOException
          && e.getCause().getCause() instanceof BadPaddingException) {
        throw new IOException("Error decrypting PKCS#8 PEM file, possibly wrong password", e);
      } else {
        throw new IOException("Error decrypting PKCS#8 PEM file: " + e.getMessage(), e);
      }
    }
  }
}
