/*
 * Encrypts a password with the RSA public key of an X.509 certificate and decrypts it again with
 * the matching private key, both with RSA-OAEP and Base64 for the text form. main is an
 * interactive tool that reads conf/cert.pem and conf/cert.key, checks that there is exactly one
 * certificate and that the key can be read, prints the certificate's CN, and asks twice for the
 * password. It then prints the encrypted value as a {encrypted: '...'} line to paste into
 * configuration, which decrypt can turn back into the password with the private key.
 */
package com.zenrelor.agent.pki;

import com.zenrelor.agent.utils.TextUtils;

import java.io.Console;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.springframework.util.Assert;

/**
 * Class for interacting with password encoding/decoding
 */
public class PasswordCodec {

  /**
   * Encryption cipher
   */
  private static final String CIPHER = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";

  /**
   * Encrypt a password with given certificate
   * @param certificate certificate to use
   * @param password password to encrypt, encoded as UTF-8 before encryption
   * @return encrypted password, base64 encoded
   * @throws IllegalArgumentException if certificate does not contain RSA public key
   */
  public static String encrypt(final X509Certificate certificate, final String password) {
    Assert.notNull(certificate, "Certificate parameter missing");

    // Only an RSA key is accepted; any other key type, such as EC, skips the block and ends in the
    // IllegalArgumentException below.
    PublicKey pk = certificate.getPublicKey();

    if (pk instanceof RSAPublicKey) {
      byte[] cipherText;
      try {
        // OAEP padding is randomised, so encrypting the same password twice gives different
        // ciphertexts, and decrypt must use this same transformation string.
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, (RSAPublicKey) pk);
        cipherText = cipher.doFinal(TextUtils.bytesUtf8(password));
      } catch (GeneralSecurityException e) {
        // these should not happen, fail if they do
        throw new RuntimeException(e);
      }
      // Base64 makes the binary ciphertext fit in a quoted configuration value; decrypt reverses
      // this first.
      return Base64.getEncoder().encodeToString(cipherText);
    }

    throw new IllegalArgumentException("Certificate does not contain RSA public key as expected");
  }

  /**
   * Decrypt password encoded with given key
   */
  public static String decrypt(final PrivateKey key,
      final String encodedPassword
  ) {
    // Input that is not valid Base64 makes the decoder throw IllegalArgumentException before any
    // cipher work.
    byte[] cipherText = Base64.getDecoder().decode(encodedPassword);
    byte[] decryptedText;
    try {
      Cipher cipher = Cipher.getInstance(CIPHER);
      cipher.init(Cipher.DECRYPT_MODE, key);
      // A key that does not match the encrypting certificate fails OAEP padding checks here and
      // surfaces as the wrapped RuntimeException.
      decryptedText = cipher.doFinal(cipherText);
    } catch (GeneralSecurityException e) {
      // these should not happen, fail if they do
      throw new RuntimeException(e);
    }
    // UTF-8 mirrors the encoding encrypt applied, so non-ASCII passwords round-trip unchanged.
    return new String(decryptedText, StandardCharsets.UTF_8);
  }

  // One scanner for both prompts: a second scanner would miss the input the first one buffered.
  private static final Scanner STDIN = new Scanner(System.in, StandardCharsets.UTF_8);

  /**
   * System.console() is null when the process has no interactive terminal, for example with piped
   * input; then the prompt is printed and the line is read with echo from the shared scanner.
   */
  private static String readPassword(final String prompt) {
    Console console = System.console();
    if (console == null) {
      System.out.print(prompt);
      return STDIN.nextLine();
    }
    return new String(console.readPassword(prompt));
  }

  public static void main(String[] args) {
    System.out.println("Loading keys: conf/cert.pem, conf/cert.key");

    try {
      // readAllBytes throws NoSuchFileException when the file is absent, which the catch at the
      // end reports.
      X509Certificate[] certs = X509PemReader.loadCerts(Files.readAllBytes(Paths.get("conf/cert.pem")));

      // System.exit does not return, so certs[0] below is reached only with exactly one
      // certificate.
      if (certs.length == 0) {
        System.out.println("No public certificates found at conf/cert.pem");
        System.exit(1);
      }

      if (certs.length > 1) {
        System.out.println("More than one certificate found in conf/cert.pem");
        System.exit(1);
      }

      X509Certificate cert = certs[0];

      PemPrivateKeyReader reader = new PemPrivateKeyReader("conf/cert.key");
      // The key is read only to fail early with a clear error; its value is not needed because
      // encryption uses the certificate's public key.
      reader.getPrivateKey(); // make sure we can read the key

      String dn = cert.getSubjectX500Principal().getName();
      LdapName ldapDN = new LdapName(dn);
      // The first CN attribute of the subject DN is taken; if the subject has none, cn stays null
      // and "null" is printed.
      String cn = null;
      for (Rdn rdn : ldapDN.getRdns()) {
        if (rdn.getType().equals("CN")) {
          cn = rdn.getValue().toString();
          break;
        }
      }

      System.out.println("Keys loaded, agent CN: " + cn);

      String p1 = readPassword("Enter password to be encoded: ");
      String p2 = readPassword("Repeat password: ");
      // Both entries must match exactly, so a typo is caught before a value that nobody can
      // reproduce is written out.
      if (!p1.equals(p2)) {
        System.out.println("Passwords don't match.");
        System.exit(1);
      }

      String encrypted = encrypt(cert, p1);
      System.out.println("Copy the line below to your configuration file:");
      System.out.println();
      System.out.println("{encrypted: '" + encrypted + "'}");

    } catch (Exception e) { /* handle exception generically as we're in interactive mode here */
      System.out.println("Encryptor failed: " + e.getMessage());
      e.printStackTrace();
      System.exit(1);
    }
  }

}
