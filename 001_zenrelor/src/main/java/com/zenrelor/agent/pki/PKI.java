/*
 * Collects the key and certificate helpers the agent uses. They build JKS or PKCS12 key stores and
 * JKS trust stores, read certificates and private keys from PEM text or files, generate or
 * reconstruct RSA key pairs, and produce PKCS#10 signing requests. String inputs are treated as
 * inline PEM when they carry BEGIN and END markers, and as file paths otherwise. PKCS12 stores are
 * created with the Bouncy Castle provider.
 */
package com.zenrelor.agent.pki;

import com.zenrelor.agent.config.ConfigParserException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class PKI {
    public final static String DEFAULT_STORE_TYPE = "JKS";
    /**
     * Each thread lazily gets its own BouncyCastleProvider instance on its first get(), instead of
     * all threads sharing one.
     */
    public final static ThreadLocal<Provider> BC = ThreadLocal.withInitial(BouncyCastleProvider::new);
    private final static String CSR_SIGNING_ALGORITHM_NAME = "SHA256withRSA";

    /**
     * load(null) initialises an empty store, which must happen before any entry can be set. The
     * single key entry is always stored under the fixed alias 'alias' with the chain attached.
     */
    private static KeyStore createKeyStore(
            KeyStore keyStore,
            PrivateKey privateKey,
            Certificate[] certificateChain,
            String password)
            throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        keyStore.load(null);
        keyStore.setKeyEntry(
                "alias",
                privateKey,
                password.toCharArray(),
                certificateChain);
        return keyStore;
    }

    public static KeyStore createKeyStore(
            PrivateKey privateKey,
            Certificate[] certificateChain,
            String password)
            throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        // JKS is used with whichever provider the JVM selects for that type.
        return createKeyStore(KeyStore.getInstance(DEFAULT_STORE_TYPE), privateKey, certificateChain, password);
    }

    public static KeyStore createPkcs12KeyStore(
            PrivateKey privateKey,
            Certificate[] certificateChain,
            String password)
            throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        // PKCS12 is requested explicitly from this thread's Bouncy Castle provider instance.
        return createKeyStore(KeyStore.getInstance("PKCS12", BC.get()), privateKey, certificateChain, password);
    }

    public static KeyStore createKeyStore(String keyEncoded, String cert, String password)
            throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {

        // Each string may be inline PEM or the path to a PEM file.
        return createKeyStore(loadPrivateKey(keyEncoded), loadCerts(cert), password);
    }

    public static KeyStore createKeyStore(
            String keyEncoded,
            String keyEncodedPassword,
            String cert,
            String password) throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        return createKeyStore(loadPrivateKey(keyEncoded, keyEncodedPassword), loadCerts(cert), password);
    }

    public static KeyStore createTrustStore(String cert) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {

        // A value such as conf/ca.pem lacks the PEM markers and is read as a UTF-8 file, while
        // text with both markers is parsed directly.
        String pem = isPemEncoded(cert) ? cert : Files.readString(Paths.get(cert), StandardCharsets.UTF_8);
        List<Certificate> certificateChain = List.of(X509PemReader.loadCerts(pem));
        return createTrustStore(certificateChain);
    }

    public static KeyStore createTrustStore(List<? extends Certificate> certificateChain)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        // An empty chain is rejected before any store is created, so a trust store built here
        // always holds at least one certificate.
        if (certificateChain.isEmpty())
            throw new IllegalArgumentException("Empty certificate chain");

        // put all certs into TrustStore
        KeyStore keyStore = KeyStore.getInstance(DEFAULT_STORE_TYPE);
        keyStore.load(null);

        for (int i = 0; i < certificateChain.size(); ++i) {
            // each certificate gets its own alias so that none overwrites another
            keyStore.setCertificateEntry(String.format("alias%d", i), certificateChain.get(i));
        }

        return keyStore;
    }

    /**
     * Returns only the first certificate in file order, and rejects a file that yields none.
     */
    public static X509Certificate parseCert(Path cert) throws IOException, CertificateException {
        byte[] pem = Files.readAllBytes(cert);
        X509Certificate[] certs = X509PemReader.loadCerts(pem);

        if (certs.length == 0) {
            throw new ConfigParserException("Expected one or more PEM-encoded certificates, got 0");
        }

        return certs[0];
    }


    /**
     * Unlike parseCert, this returns every certificate and does not reject an empty result.
     */
    public static X509Certificate[] parseCerts(Path cert) throws IOException, CertificateException {
        byte[] pem = Files.readAllBytes(cert);
        return X509PemReader.loadCerts(pem);
    }

    public static X509Certificate[] loadCerts(String cert) throws IOException, CertificateException {
        String pem = isPemEncoded(cert) ? cert : Files.readString(Paths.get(cert), StandardCharsets.UTF_8);
        return X509PemReader.loadCerts(pem);
    }

    /**
     * Text with PEM markers is used directly as the key bytes; anything else is read from the file
     * at that path. The bytes and the password then go to the PEM key reader.
     */
    public static PrivateKey loadPrivateKey(String key, String password) throws IOException {
        byte[] pk;
        if (isPemEncoded(key)) {
            pk = key.getBytes(StandardCharsets.UTF_8);
        } else {
            pk = Files.readAllBytes(Paths.get(key));
        }
        return new PemPrivateKeyReader(pk, password).getPrivateKey();
    }

    public static PrivateKey loadPrivateKey(String key) throws IOException {
        return loadPrivateKey(key, "");
    }

    public static PrivateKey parsePrivateKey(Path keyFile) throws IOException {
        // The reader receives the absolute path string, so a relative path resolves against the
        // current working directory.
        return new PemPrivateKeyReader(keyFile.toAbsolutePath().toString()).getPrivateKey();
    }

    public static boolean isPemEncoded(String content) {
        // Both markers are required, and null yields false. The test is a plain substring check,
        // so a path containing both markers would also count as PEM.
        return content != null && content.contains("-----BEGIN") && content.contains("-----END");
    }

    public static KeyPair generateKeyPair(AlgorithmParameterSpec spec) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // Only RSA generation parameters are supported, and each call seeds generation with a
        // fresh SecureRandom. Any other spec, or null, raises InvalidAlgorithmParameterException.
        if (spec instanceof RSAKeyGenParameterSpec) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(spec, new SecureRandom());
            return generator.generateKeyPair();
        } else {
            throw new InvalidAlgorithmParameterException("Algorithm not supported; specification is '" + (spec == null ? "null" : spec.getClass()));
        }
    }

    public static KeyPair generateKeyPair(PrivateKey sk) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory factory = KeyFactory.getInstance(sk.getAlgorithm());
        // The public key is rebuilt from the CRT key's modulus and public exponent. An RSA private
        // key without CRT fields, or a non-RSA key, is rejected.
        if (sk instanceof RSAPrivateCrtKey rsa) {
            return new KeyPair(factory.generatePublic(
                    new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent())
            ), sk);
        } else  {
            throw new NoSuchAlgorithmException("Algorithm '" + factory.getAlgorithm() + "' not supported by current implementation");
        }
    }

    public static PKCS10CertificationRequest generateClientCsr(KeyPair kp, String cn, String signatureAlgorithm) throws Exception {
        // The common name is spliced into a DN string, so a value containing a comma is parsed by
        // X500Principal as further name attributes, or rejected.
        return new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=" + cn), kp.getPublic())
                .build(new JcaContentSignerBuilder(signatureAlgorithm).build(kp.getPrivate()));
    }


    public static PKCS10CertificationRequest generateClientCsr(KeyPair kp, String cn) throws Exception {
        // Defaults the signature to SHA256withRSA, which matches the RSA pairs produced above.
        return generateClientCsr(kp, cn, CSR_SIGNING_ALGORITHM_NAME);
    }


    public static PKCS10CertificationRequest generateClientCsr(KeyPair kp, X500Principal subject, String algorithm) throws Exception {
        return new JcaPKCS10CertificationRequestBuilder(subject, kp.getPublic())
                .build(new JcaContentSignerBuilder(algorithm).build(kp.getPrivate()));

    }

    /**
     * Uses the same default signature algorithm, for callers that already hold a full subject
     * principal.
     */
    public static PKCS10CertificationRequest generateClientCsr(KeyPair kp, X500Principal subject) throws Exception {
        return generateClientCsr(kp, subject, CSR_SIGNING_ALGORITHM_NAME);
    }
}
