/*
 * Builds the in-memory key stores and TLS contexts an agent uses for its connections, from a
 * private key, a certificate chain and trusted certificates read from PEM text, files, classpath
 * resources or existing key stores. PEM input goes through the Bouncy Castle parser and converters
 * into JCA key and certificate objects. createSslStore places these in a fresh store of the JVM
 * default type: the key goes under one fixed alias and the trusted certificates under their index
 * numbers. That store then feeds either a context whose trust managers come from the same store,
 * or one whose trust manager has empty checks. Every key entry is written and read back with one
 * shared empty password, so the store, extraction and context methods must keep using that
 * constant.
 */
package com.zenrelor.agent.pki;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import software.amazon.awssdk.utils.StringInputStream;

/**
 * Has no instance state; every call builds its own KeyStore, factory and SSLContext objects, and
 * the only shared values are the constants below.
 */
public class CryptoUtil {
    /**
     * Used to write the key entry, to read it back and to init the key manager factory; if it
     * changes in one of these places only, getKey or KeyManagerFactory.init can no longer recover
     * the key. Being zero length, the shared array has no contents a caller could alter.
     */
    private static final char[] KEYSTORE_PASSWORD_EMPTY = new char[0];
    /**
     * Alias of the agent key entry written by createSslStore and the default read by
     * extractPrivateKey and extractCertificateChain; trusted certificates get decimal aliases "0",
     * "1" and so on, so they never collide with it.
     */
    private static final String KEYSTORE_ALIAS_DEFAULT = "agent";

    /**
     * Passed by name to SSLContext.getInstance in both context builders; if the JVM provider lacks
     * this protocol, getInstance throws NoSuchAlgorithmException.
     */
    public static final String TLS_PROTOCOL_SUPPORTED = "TLSv1.3";


    /* SSL store creation and handling of it */

    /**
     * Given the private key, the certificate and a list of the trusted certificates creates the KeyStore
     * object containing all entries
     *
     * @param key the private key
     * @param certificates the agent certificate chain ordered from the most nested to the most ancestral
     * @param trust the optional list of trusted certificates
     * @return the KeyStore object containing the entries
     * @throws KeyStoreException in case of error while creating the keystore
     * @throws CertificateException in case there is a problem with the certificate
     * @throws IOException in case the keystore load has problem
     * @throws NoSuchAlgorithmException in case the algorithm to load or create the keystore does not exist
     */
    public static KeyStore createSslStore(PrivateKey key, X509Certificate[] certificates, X509Certificate[] trust) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        // Load the JVM default password-less keystore
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream initialises an empty store; a KeyStore must be loaded before
        // any set or get call, or those calls throw KeyStoreException.
        keystore.load(null, null);

        // Load the private key and certificate
        if(key != null) {
            // The chain is stored together with the key; for a private key, setKeyEntry requires a
            // non-null chain. With a null key no entry is written, so the store holds only trust
            // certificates and extractPrivateKey later returns null.
            keystore.setKeyEntry(KEYSTORE_ALIAS_DEFAULT, key, KEYSTORE_PASSWORD_EMPTY, certificates);
        }

        // Load the trust certificates if any
        for(int i = 0; i < trust.length; ++i) {
            // Aliases follow the array index, so a trust array of two certificates yields aliases
            // "0" and "1" in input order. The trust array itself must not be null; an empty array
            // leaves the key entry alone in the store.
            keystore.setCertificateEntry(Integer.toString(i), trust[i]);
        }

        return keystore;
    }

    /**
     * Given the private key and the certificate creates the KeyStore object containing them, without
     * any trusted certificate
     *
     * @param key the private key
     * @param certificates the agent certificate chain ordered from the most nested to the most ancestral
     * @return the KeyStore object containing the entries
     * @throws KeyStoreException in case of error while creating the keystore
     * @throws CertificateException in case there is a problem with the certificate
     * @throws IOException in case the keystore load has problem
     * @throws NoSuchAlgorithmException in case the algorithm to load or create the keystore does not exist
     */
    public static KeyStore createSslStore(PrivateKey key, X509Certificate[] certificates) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        // Passes an empty trust array rather than null because the three-argument overload
        // iterates it without a null check.
        return CryptoUtil.createSslStore(key, certificates, new X509Certificate[0]);
    }

    /**
     * Extracts the private key from the keystore
     *
     * @param keystore the keystore containing the private key
     * @return the PrivateKey object representing the private key
     * @throws KeyStoreException in case of error while loading the key
     * @throws UnrecoverableKeyException in case the key cannot be recovered
     * @throws NoSuchAlgorithmException in case the algorithm is not supported
     */
    public static PrivateKey extractPrivateKey(KeyStore keystore) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
        // Reads the entry written by createSslStore. KeyStore.getKey returns null when no key
        // entry exists under the default alias, and the cast throws ClassCastException if the
        // entry holds a non-private key such as a secret key.
        return (PrivateKey)keystore.getKey(KEYSTORE_ALIAS_DEFAULT, KEYSTORE_PASSWORD_EMPTY);
    }

    /**
     * Extracts the private key from the keystore
     *
     * @param keystore the keystore containing the private key
     * @param alias the alias of the key
     * @return the PrivateKey object representing the private key
     * @throws KeyStoreException in case of error while loading the key
     * @throws UnrecoverableKeyException in case the key cannot be recovered
     * @throws NoSuchAlgorithmException in case the algorithm is not supported
     */
    public static PrivateKey extractPrivateKey(KeyStore keystore, String alias) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
        // Uses the same empty password as createSslStore, so a store loaded from a file whose key
        // is protected by another password raises UnrecoverableKeyException here; loadPrivateKey
        // with a password argument covers that case.
        return (PrivateKey)keystore.getKey(alias, KEYSTORE_PASSWORD_EMPTY);
    }

    /**
     * Extracts the certificate chain from the keystore
     *
     * @param keystore the keystore containing the certificates
     * @param alias the alias of the chain
     * @return the array of X509Certificate objects
     * @throws KeyStoreException in case of error while loading the key
     */
    public static X509Certificate[] extractCertificateChain(KeyStore keystore, String alias) throws KeyStoreException {
        Certificate[] chain = keystore.getCertificateChain(alias);
        // getCertificateChain returns null for an unknown alias or a certificate-only entry; an
        // empty array is returned instead so callers can iterate without a null check.
        if(chain == null) {
            return new X509Certificate[0];
        }

        X509Certificate[] result = new X509Certificate[chain.length];
        for(int i = 0; i < chain.length; ++i) {
            // Elements are cast one by one because a Certificate[] can't be cast to
            // X509Certificate[] as a whole; a non-X.509 certificate throws ClassCastException
            // here.
            result[i] = (X509Certificate)chain[i];
        }
        return result;
    }

    /**
     * Extracts the certificate chain from the keystore
     *
     * @param keystore the keystore containing the certificates
     * @return the array of X509Certificate objects
     * @throws KeyStoreException in case of error while loading the key
     */
    public static X509Certificate[] extractCertificateChain(KeyStore keystore) throws KeyStoreException {
        return CryptoUtil.extractCertificateChain(keystore, KEYSTORE_ALIAS_DEFAULT);
    }

    /**
     * Extracts the first "CN" element from an LdapName.
     *
     * @param ldapName the ldapName from which extracting the CN component
     * @return the first CN found immediately returning it
     */
    public static String extractFirstCnFromLdapName(LdapName ldapName) {
        // getRdns lists RDNs from the rightmost to the leftmost of the string form. For
        // "CN=leaf,OU=x,CN=root" the loop meets CN=root first and returns "root". The type test
        // ignores case, so "cn" also matches; for a multi-valued RDN only the type of its first
        // attribute is tested.
        for(Rdn rdn : ldapName.getRdns()) {
            if(rdn.getType().equalsIgnoreCase("CN")) {
                // getValue yields the unescaped value, so an escaped "a\,b" comes back as "a,b".
                return rdn.getValue().toString();
            }
        }
        // Null, not an empty string, when the name has no CN at all.
        return null;
    }

    /**
     * Extracts the first "CN" element from an X500Principal.
     *
     * @param principal the X500Principal from which extracting the CN component
     * @return the first CN found immediately returning it
     */
    public static String extractFirstCnFromPrincipal(X500Principal principal) {
        LdapName dn;
        try {
            // getName gives the RFC 2253 string form, which LdapName parses. A parse failure is
            // reported as null, the same result as a name without a CN, so callers can't tell the
            // two apart.
            dn = new LdapName(principal.getName());
        } catch (InvalidNameException e) {
            return null;
        }

        return CryptoUtil.extractFirstCnFromLdapName(dn);
    }

    /**
     * Extracts the last "CN" element from an LdapName.
     *
     * @param ldapName the ldapName from which extracting the CN component
     * @return the last CN found
     */
    public static String extractLastCnFromLdapName(LdapName ldapName) {
        String cn = null;
        for(Rdn rdn : ldapName.getRdns()) {
            if(rdn.getType().equalsIgnoreCase("CN")) {
                // Overwritten on each match, so the CN met last in getRdns order remains; for
                // "CN=leaf,OU=x,CN=root" this is "leaf", the leftmost in the string.
                cn = rdn.getValue().toString();
            }
        }
        return cn;
    }

    /**
     * Extracts the last "CN" element from an X500Principal.
     *
     * @param principal the X500Principal from which extracting the CN component
     * @return the last CN found
     */
    public static String extractLastCnFromPrincipal(X500Principal principal) {
        // Parses the principal the same way as extractFirstCnFromPrincipal; only the choice of CN
        // differs.
        LdapName dn = null;
        try {
            dn = new LdapName(principal.getName());
        } catch (InvalidNameException e) {
            return null;
        }

        return CryptoUtil.extractLastCnFromLdapName(dn);
    }

    /**
     * Extracts all the "CN" elements from an LdapName.
     *
     * @param ldapName the ldapName from which extracting the CN components
     * @return the list of CN found inside the name
     */
    public static List<String> extractAllCnsFromLdapName(LdapName ldapName) {
        // Keeps every CN in getRdns order, rightmost first; for "CN=a,CN=b" the list is ["b",
        // "a"]. Returns an empty list, never null, when there is no CN.
        List<String> cn = new ArrayList<>();
        for(Rdn rdn : ldapName.getRdns()) {
            if(rdn.getType().equalsIgnoreCase("CN")) {
                cn.add(rdn.getValue().toString());
            }
        }
        return cn;
    }

    /**
     * Extracts all the "CN" elements from an X500Principal.
     *
     * @param principal the X500Principal from which extracting the CN components
     * @return the list of CN found inside the principal
     */
    public static List<String> extractAllCnsFromPrincipal(X500Principal principal) {
        LdapName dn = null;
        try {
            dn = new LdapName(principal.getName());
        } catch (InvalidNameException e) {
            // Unlike the LdapName overload, this returns null for an unparsable name, so callers
            // must check for null as well as for an empty list.
            return null;
        }

        return CryptoUtil.extractAllCnsFromLdapName(dn);
    }

    /*  SSL Context containing the agent key and certificate and using the trusted certificates
        of the keystore  */

    /**
     * Creates the SSLContext from the keystore in order to provide the required TLS configuration
     * for the underlying connection.
     *
     * @param keystore the java keystore containing the key, the certificate and the trusted CAs
     * @param password the keystore password
     * @return the SSLContext object to be used to initialize any SSL connection incoming and outcoming
     * @throws KeyStoreException in case of error while loading the key
     * @throws KeyManagementException in case of error while loading the key
     * @throws NoSuchAlgorithmException in case the algorithm is not supported
     * @throws UnrecoverableKeyException in case the key cannot be recovered
     */
    private static SSLContext createSslContextWithMutualTls(KeyStore keystore, char[] password) throws KeyStoreException, KeyManagementException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // Trust Manager built from the in-memory keystore, no keystore file is needed
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust anchors come from the same store that holds the agent key, so the trust array
        // given to createSslStore decides which peer chains validate.
        tmf.init(keystore);

        // Key Manager with the certificate and the key
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The password must be the one used with setKeyEntry; the public overload passes the same
        // empty constant, and any other value makes init throw UnrecoverableKeyException.
        kmf.init(keystore, password);

        // Put everything together inside the new SSLContext
        SSLContext ssl = SSLContext.getInstance(CryptoUtil.TLS_PROTOCOL_SUPPORTED);
        // The context carries both key managers and trust managers, so one context can serve
        // client and server sockets: it presents the agent chain and checks the peer chain in
        // either role.
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

        return ssl;
    }

    /**
     * Creates the SSLContext from the key, the certificate chain and the trusted certificates in order to provide
     * the required TLS configuration for the underlying connection.
     *
     * @param key the private key
     * @param certificates the agent certificate chain ordered from the most nested to the most ancestral
     * @param trust the trusted certificates
     * @return the SSLContext object to be used to initialize any SSL connection incoming and outcoming
     * @throws KeyStoreException in case of error while loading the key
     * @throws KeyManagementException in case of error while loading the key
     * @throws NoSuchAlgorithmException in case the algorithm is not supported
     * @throws UnrecoverableKeyException in case the key cannot be recovered
     * @throws CertificateException in case there is a problem with the certificate
     * @throws IOException in case the keystore load has problem
     */
    public static SSLContext createSslContextWithMutualTls(PrivateKey key, X509Certificate[] certificates, X509Certificate[] trust) throws KeyStoreException, KeyManagementException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, IOException {
        // Builds a fresh store on every call; the returned context holds managers derived from
        // that store, and the store object itself is not returned.
        return CryptoUtil.createSslContextWithMutualTls(CryptoUtil.createSslStore(key, certificates, trust), KEYSTORE_PASSWORD_EMPTY);
    }

    /* SSL Context containing the agent key and certificate with no verification of the server certificate */

    /**
     * Given the private key and the certificate creates the SSLContext object ready to be used
     * for any usage.
     *
     * @param keystore the java keystore containing the private key and the certificate
     * @param password the password to unlock the private key
     * @return the SSLContext object
     * @throws KeyStoreException in case of error while loading the key
     * @throws KeyManagementException in case of error while loading the key
     * @throws NoSuchAlgorithmException in case the algorithm is not supported
     * @throws UnrecoverableKeyException in case the key cannot be recovered
     */
    private static SSLContext createSslContextWithTrustAll(KeyStore keystore, char[] password) throws KeyStoreException, KeyManagementException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // Key Manager with the certificate and the key
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keystore, password);
        // getInstance alone leaves the context unusable; init below must run before any socket
        // factory or engine is taken from it.
        SSLContext ssl = SSLContext.getInstance(CryptoUtil.TLS_PROTOCOL_SUPPORTED);
        // Both check methods return without throwing, so every peer chain is accepted, including
        // an empty or self-signed one. getAcceptedIssuers is empty, so a server using this context
        // names no acceptable issuers when it requests a client certificate.
        X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }
            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };

        // Only this trust manager is installed, so no JVM default trust store is consulted; the
        // key managers still present the agent chain from the store.
        ssl.init(kmf.getKeyManagers(), new TrustManager[] { trustManager }, new SecureRandom());

        return ssl;
    }

    /**
     * Given the private key and the certificate creates the SSLContext object ready to be used
     * for any usage.
     *
     * @param key the private key
     * @param certificates the agent certificate chain ordered from the most nested to the most ancestral
     * @param password not used; the key is stored under an empty password
     * @return the SSLContext object
     * @throws KeyStoreException in case of error while loading the key
     * @throws KeyManagementException in case of error while loading the key
     * @throws NoSuchAlgorithmException in case the algorithm is not supported
     * @throws UnrecoverableKeyException in case the key cannot be recovered
     * @throws CertificateException in case there is a problem with the certificate
     * @throws IOException in case the keystore load has problem
     */
    public static SSLContext createSslContextWithTrustAll(PrivateKey key, X509Certificate[] certificates, char[] password) throws KeyStoreException, KeyManagementException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, IOException {
        // The store holds the agent key under the default alias and has no trust entries, which
        // the trust manager here never reads anyway.
        return CryptoUtil.createSslContextWithTrustAll(CryptoUtil.createSslStore(key, certificates), CryptoUtil.KEYSTORE_PASSWORD_EMPTY);
    }

    /**
     * Given the private key and the certificate creates the SSLContext object ready to be used
     * for any usage.
     *
     * @param key the private key
     * @param certificates the agent certificate chain ordered from the most nested to the most ancestral
     * @return the SSLContext object
     * @throws KeyStoreException in case of error while loading the key
     * @throws KeyManagementException in case of error while loading the key
     * @throws NoSuchAlgorithmException in case the algorithm is not supported
     * @throws UnrecoverableKeyException in case the key cannot be recovered
     * @throws CertificateException in case there is a problem with the certificate
     * @throws IOException in case the keystore load has problem
     */
    public static SSLContext createSslContextWithTrustAll(PrivateKey key, X509Certificate[] certificates) throws KeyStoreException, KeyManagementException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, IOException {
        return CryptoUtil.createSslContextWithTrustAll(CryptoUtil.createSslStore(key, certificates), CryptoUtil.KEYSTORE_PASSWORD_EMPTY);
    }


    /* Private keys loading from PEM literal, file and resources */

    /**
     * Loads a Private key from a stream describing it in the PEM format, either as a key pair or as a
     * private key info. The buffer containing the loaded content is closed before returning from the function.
     *
     * @param in the input stream containing the data for the private key to load
     * @param password the password, currently not used
     * @return the generated private key object
     * @throws IOException in case of a read error
     */
    public static PrivateKey loadPrivateKey(InputStream in, char[] password) throws IOException {    	
        // Turns Bouncy Castle ASN.1 structures into JCA key objects through the default JCA
        // provider lookup.
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        Object object = null;
            
        // Closing the reader also closes the caller's stream. Wrappers that open their own stream
        // close it again in their own try block; per the Closeable contract, a second close has no
        // effect.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)); PEMParser parser = new PEMParser(reader)) {
            // Only the first PEM object is read: input where a certificate comes before the key is
            // rejected, and anything after the key is ignored. readObject returns null when no PEM
            // block is found, which matches neither branch below.
            object = parser.readObject();

            // A traditional-format key block, such as an RSA or EC private key block, parses into
            // a key pair; only its private half is returned.
            if(object instanceof PEMKeyPair kp) {
                return converter.getKeyPair(kp).getPrivate();
            }

            // An unencrypted PKCS#8 private key block parses into PrivateKeyInfo.
            if(object instanceof PrivateKeyInfo pki) {
                return converter.getPrivateKey(pki);
            }

            // IllegalArgumentException is unchecked, so it passes by callers that catch only the
            // declared IOException.
            throw new IllegalArgumentException("Unsupported private key type of format");
        }
    }

    /**
     * Loads a Private key from a stream describing it in the PEM format.
     *
     * @param in the input stream containing the data for the private key to load
     * @return the generated private key object
     * @throws IOException in case of a read error
     */
    public static PrivateKey loadPrivateKey(InputStream in) throws IOException {
        return loadPrivateKey(in, new char[0]);
    }

    /**
     * Loads a Private key from a file describing it in the PEM format.
     *
     * @param path the filesystem file describing the private key to load
     * @return the generated private key object
     * @throws IOException in case of a read error
     */
    public static PrivateKey loadPrivateKeyFromFile(Path path, char[] password) throws IOException {
        // A missing file throws NoSuchFileException, a subclass of IOException, before any parsing
        // starts.
        try(InputStream in = Files.newInputStream(path)) {
            return CryptoUtil.loadPrivateKey(in, password);
        }
    }

    /**
     * Loads a Private key from a file describing it in the PEM format.
     *
     * @param path the filesystem file describing the private key to load
     * @return the generated private key object
     * @throws IOException in case of a read error
     */
    public static PrivateKey loadPrivateKeyFromFile(Path path) throws IOException {
        try(InputStream in = Files.newInputStream(path)) {
            return CryptoUtil.loadPrivateKey(in, new char[0]);
        }
    }

    /**
     * Loads a Private key from a classpath resource describing it in the PEM format.
     *
     * @param base the class whose class loader looks up the resource
     * @param path the resource path describing the private key to load
     * @return the generated private key object
     * @throws IOException in case of a read error
     */
    public static PrivateKey loadPrivateKeyFromResource(Class<?> base, String path, char[] password) throws IOException {
        // The class loader resolves names without a leading slash, such as "keys/agent.pem"; a
        // name starting with "/" is normally not found and yields null.
        try(InputStream in = base.getClassLoader().getResourceAsStream(path)) {
            // Not found becomes an IOException, so callers get the same checked exception as for a
            // read failure; try-with-resources skips close for a null resource.
            if(in == null) {
                throw new IOException("Unable to find the resource " + path + " on the classpath");
            }

            return CryptoUtil.loadPrivateKey(in, password);
        }
    }

    /**
     * Loads a Private key from a classpath resource describing it in the PEM format.
     *
     * @param base the class whose class loader looks up the resource
     * @param path the resource path describing the private key to load
     * @return the generated private key object
     * @throws IOException in case of a read error
     */
    public static PrivateKey loadPrivateKeyFromResource(Class<?> base, String path) throws IOException {
        return CryptoUtil.loadPrivateKeyFromResource(base, path, new char[0]);
    }

    /**
     * Loads a Private key from a string describing it in the PEM format.
     *
     * @param pem the string describing the key to load
     * @return the generated private key object
     * @throws IOException in case of a read error
     */
    public static PrivateKey loadPrivateKeyFromPem(String pem, char[] password) throws IOException {
        // PEM text is ASCII, so the byte encoding this stream uses doesn't change what the parser
        // reads back as UTF-8.
        try(InputStream in = new StringInputStream(pem)) {
            return CryptoUtil.loadPrivateKey(in, password);
        }
    }

    /**
     * Loads a Private key from a string describing it in the PEM format.
     *
     * @param pem the string describing the key to load
     * @return the generated private key object
     * @throws IOException in case of a read error
     */
    public static PrivateKey loadPrivateKeyFromPem(String pem) throws IOException {
        return CryptoUtil.loadPrivateKeyFromPem(pem, CryptoUtil.KEYSTORE_PASSWORD_EMPTY);
    }

    /**
     * Load a private key from a KeyStore
     *
     * @param source the KeyStore containing the key
     * @param alias the alias of the key
     * @param password the password to unlock the key
     * @return the private key for such alias or null
     * @throws UnrecoverableKeyException in case of wrong password
     * @throws KeyStoreException in case of an unspecified error in loading the key
     * @throws NoSuchAlgorithmException in case the algorithm does not exist or is not supported
     */
    public static PrivateKey loadPrivateKey(KeyStore source, String alias, char[] password) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        // Unlike extractPrivateKey, this takes the entry password, so it fits stores loaded from
        // files whose keys are protected. KeyStore.getKey returns null for a missing alias or a
        // certificate-only entry.
        return (PrivateKey)source.getKey(alias, password);
    }

    /**
     * Load a private key from a KeyStore
     *
     * @param source the KeyStore containing the key
     * @param alias the alias of the key
     * @return the private key for such alias or null
     * @throws UnrecoverableKeyException in case of wrong password
     * @throws KeyStoreException in case of an unspecified error in loading the key
     * @throws NoSuchAlgorithmException in case the algorithm does not exist or is not supported
     */
    public static PrivateKey loadPrivateKey(KeyStore source, String alias) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        return CryptoUtil.loadPrivateKey(source, alias, CryptoUtil.KEYSTORE_PASSWORD_EMPTY);
    }


    /* Certificates Chains loaders */

    /**
     * Loads a Certificate chain from a stream describing it in the PEM format, in the order found.
     *
     * @param in the input stream describing the certificate chain to load
     * @param aggregator the list to fill out with the certificates
     * @return the aggregator list with the loaded certificates
     * @throws IOException in case of a read error
     * @throws CertificateException in case the certificates are invalid
     */
    private static List<X509Certificate> loadCertificateChain(InputStream in, List<X509Certificate> aggregator) throws IOException,CertificateException {
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        Object object = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)); PEMParser parser = new PEMParser(reader)) {
            // Reads PEM objects until readObject returns null at end of input. Keys, CRLs and
            // other objects in the same stream are skipped without error, so a combined
            // key-and-certificate file yields just its certificates.
            while((object = parser.readObject()) != null) {
                if(object instanceof X509CertificateHolder ch) {
                    // Appended in the order written in the input; the resulting chain order is
                    // whatever the PEM author chose.
                    aggregator.add(converter.getCertificate(ch));
                }
            }

            // Returns the very list passed in, which lets the multi-file loaders fill one list
            // across several streams.
            return aggregator;
        }
    }

    /**
     * Loads a Certificate chain from a stream describing it in the PEM format.
     *
     * @param in the input stream describing the certificate chain to load
     * @return the generated certificate chain as an array
     * @throws IOException in case of a read error
     * @throws CertificateException in case the certificates are invalid
     */
    public static X509Certificate[] loadCertificateChain(InputStream in) throws IOException,CertificateException {
        // Input without any certificate block gives an empty array, not an exception.
        List<X509Certificate> aggregator = CryptoUtil.loadCertificateChain(in, new ArrayList<>());
        if(aggregator.isEmpty()) {
            return new X509Certificate[0];
        }

        return aggregator.toArray(new X509Certificate[0]);
    }

    /**
     * Loads a Certificate chain from a file describing it in the PEM format.
     *
     * @param path the filesystem file describing the certificate chain to load
     * @return the generated certificate chain as an array
     * @throws IOException in case of a read error
     * @throws CertificateException in case the certificates are invalid
     */
    public static X509Certificate[] loadCertificateChainFromFile(Path path) throws IOException,CertificateException {
        try(InputStream in = Files.newInputStream(path)) {
            return CryptoUtil.loadCertificateChain(in);
        }
    }


    /**
     * Loads a Certificate chain from files describing it in the PEM format.
     *
     * @param paths the filesystem files describing the certificate chain to load
     * @return the generated certificate chain as an array
     * @throws IOException in case of a read error
     * @throws CertificateException in case the certificates are invalid
     */
    public static X509Certificate[] loadCertificateChainFromFiles(Path[] paths) throws IOException,CertificateException {
        // One list accumulates across all files. With paths {leaf.pem, ca.pem} holding one
        // certificate each, the result is [leaf, ca]. An empty paths array gives an empty result,
        // and a missing file ends the loop with an exception, discarding what was read so far.
        List<X509Certificate> list = new ArrayList<>();
        for(Path path : paths) {
            try (InputStream in = Files.newInputStream(path)) {
            	CryptoUtil.loadCertificateChain(in, list);
            }
        }
        return list.toArray(new X509Certificate[0]);
    }

    /**
     * Loads a Certificate chain from a classpath resource describing it in the PEM format.
     *
     * @param path the resource describing the certificate chain to load
     * @param base the class whose class loader looks up the resource
     * @return the generated certificate chain as an array
     * @throws IOException in case of a read error
     * @throws CertificateException in case the certificates are invalid
     */
    public static X509Certificate[] loadCertificateChainFromResource(String path, Class<?> base) throws IOException,CertificateException {
        // The resource name comes before the class here, the reverse of
        // loadPrivateKeyFromResource, which takes the class first.
        try(InputStream in = base.getClassLoader().getResourceAsStream(path)) {
            if(in == null) {
                throw new IOException("Unable to find the resource " + path + " on the classpath");
            }

            return CryptoUtil.loadCertificateChain(in);
        }
    }

    /**
     * Loads a Certificate chain from classpath resources describing it in the PEM format.
     *
     * @param paths the resources describing the certificate chain to load
     * @param base the class whose class loader looks up the resources
     * @return the generated certificate chain as an array
     * @throws IOException in case of a read error
     * @throws CertificateException in case the certificates are invalid
     */
    public static X509Certificate[] loadCertificateChainFromResources(String[] paths, Class<?> base) throws IOException,CertificateException {
        List<X509Certificate> list = new ArrayList<>();
        for(String path : paths) {
            try (InputStream in = base.getClassLoader().getResourceAsStream(path)) {
                // A missing resource aborts the whole load, even after earlier resources were read
                // into the list.
                if (in == null) {
                    throw new IOException("Unable to find the resource " + path + " on the classpath");
                }
                CryptoUtil.loadCertificateChain(in, list);
            }
        }

        return list.toArray(new X509Certificate[0]);
    }

    /**
     * Loads a Certificate chain from a string describing it in the PEM format.
     *
     * @param pem the string describing the certificate chain to load
     * @return the generated certificate chain as an array
     * @throws IOException in case of a read error
     * @throws CertificateException in case the certificates are invalid
     */
    public static X509Certificate[] loadCertificateChainFromPem(String pem) throws IOException,CertificateException {
        try(InputStream in = new StringInputStream(pem)) {
            return CryptoUtil.loadCertificateChain(in);
        }
    }    

    /**
     * Loads a list of certificates composing the certificate chain of the alias inside the keystore creating
     * a List of certificates where the first is the most nested and the last is the most ancestral.
     *
     * @param source the keystore containing the certificate chain to load
     * @param alias the alias of the chain
     * @param aggregator the list of certificates to fill out with the chain
     * @return the list containing the certificate chain
     * @throws KeyStoreException in case of errors in retrieving the certificate chain
     */
    private static List<X509Certificate> loadCertificateChain(KeyStore source, String alias, List<X509Certificate> aggregator) throws KeyStoreException {
        Certificate[] certs = source.getCertificateChain(alias);
        // An unknown alias, a certificate-only entry or an empty chain leaves the aggregator
        // unchanged, and callers get back whatever it held before.
        if(certs == null || certs.length <= 0) {
            return aggregator;
        }

        if(certs.length <= 1) {
            // Only the most nested certificate is stored with the entry: the parents are looked up
            // in the store using the issuer CN as alias, stopping at a self-signed certificate
            X509Certificate current = (X509Certificate) certs[0];
            aggregator.add(current);

            Certificate cert = null;
            X509Certificate xc = null;
            // Each step uses the issuer's first CN, the rightmost in getRdns order, as an alias;
            // an alias naming a key entry yields that entry's first certificate. The loop ends
            // when no such entry exists, when it isn't X.509, or when the found certificate equals
            // the current one, as for a self-signed root stored under its own CN. Example: leaf
            // issued by CN=Inter, Inter by CN=Root, Root self-signed, stored as "Inter" and
            // "Root": the list becomes [leaf, Inter, Root].
            while((cert = source.getCertificate(CryptoUtil.extractFirstCnFromPrincipal(current.getIssuerX500Principal()))) instanceof X509Certificate
                    && !cert.equals(current)) {
                current = xc = (X509Certificate)cert;
                aggregator.add(xc);
            }

            return aggregator;
        }

        // The whole chain is stored with the entry
        for(Certificate cert : certs) {
            // Non-X.509 elements are skipped rather than cast, unlike extractCertificateChain,
            // which would throw on them.
            if(cert instanceof X509Certificate xc) {
                aggregator.add(xc);
            }
        }

        return aggregator;
    }

    /**
     * Loads a list of certificates composing the certificate chain of the alias inside the keystore creating
     * a List of certificates where the first is the most nested and the last is the most ancestral.
     *
     * @param source the keystore containing the certificate chain to load
     * @param alias the alias of the chain
     * @return the array of certificates
     * @throws KeyStoreException in case of errors in retrieving the certificate chain
     */
    public static  X509Certificate[] loadCertificateChain(KeyStore source, String alias) throws KeyStoreException {
        // Starts from an empty list, so only this alias's chain ends up in the array.
        List<X509Certificate> aggregator = CryptoUtil.loadCertificateChain(source, alias, new ArrayList<>());
        if(aggregator.isEmpty()) {
            return new X509Certificate[0];
        }

        return aggregator.toArray(new X509Certificate[0]);
    }

    /* Generic keystores loaders */

    /**
     * Loads the PKI elements from a keystore
     *
     * @param source the keystore containing the agent key and certificate
     * @param password the keystore password
     * @return the PKI elements
     * @throws KeyStoreException in case of errors occurring during the retrieving of the keystore elements
     * @throws UnrecoverableKeyException in case of wrong password
     * @throws NoSuchAlgorithmException in case the algorithm required to retrieve the all elements
     * @throws CertificateException in case the certificates are invalid
     * @throws IOException in case of a read error in reading the key
     */
    public static KeyStore loadSslStoreFromKeyStore(KeyStore source, String keyid, char[] password, X509Certificate[] trust) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // The key and chain are read with the source password, then copied into a fresh store
        // under the default alias with the empty password, so the result works with the context
        // builders whatever the source password was. For an unknown keyid, getKey returns null and
        // then Arrays.stream receives a null chain and throws NullPointerException before any
        // store is built.
        return CryptoUtil.createSslStore(
            (PrivateKey)source.getKey(keyid, password),
            Arrays.stream(source.getCertificateChain(keyid))
                    .map(c -> (X509Certificate)c)
                    .toArray(X509Certificate[]::new),
            trust);
    }

    /**
     * Loads the PKI elements from a keystore
     *
     * @param source the keystore containing the agent key and certificate
     * @param password the keystore password
     * @return the PKI elements
     * @throws KeyStoreException in case of errors occurring during the retrieving of the keystore elements
     * @throws UnrecoverableKeyException in case of wrong password
     * @throws NoSuchAlgorithmException in case the algorithm required to retrieve the all elements
     * @throws CertificateException in case the certificates are invalid
     * @throws IOException in case of a read error in reading the key
     */
    public static KeyStore loadSslStoreFromKeyStore(KeyStore source, String keyid, char[] password) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // Same copy with no trust entries, so a context built from the result has no trust anchors
        // from this store.
        return CryptoUtil.loadSslStoreFromKeyStore(source, keyid, password, new X509Certificate[0]);
    }

    /**
     * Loads the PKI elements from a keystore
     *
     * @param source the keystore containing the agent key and certificate
     * @return the PKI elements
     * @throws KeyStoreException in case of errors occurring during the retrieving of the keystore elements
     * @throws UnrecoverableKeyException in case of wrong password
     * @throws NoSuchAlgorithmException in case the algorithm required to retrieve the all elements
     * @throws CertificateException in case the certificates are invalid
     * @throws IOException in case of a read error in reading the key
     */
    public static KeyStore loadSslStoreFromKeyStore(KeyStore source, String keyid) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // Reads the source entry with the empty password, so a key protected by another password
        // fails with UnrecoverableKeyException.
        return CryptoUtil.loadSslStoreFromKeyStore(source, keyid, CryptoUtil.KEYSTORE_PASSWORD_EMPTY, new X509Certificate[0]);
    }

    /**
     * Loads a JKS keystore
     *
     * @param path the JKS keystore path
     * @return the KeyStore object
     * @throws CertificateException in case the certificates in the keystore are invalid or not loadable
     * @throws IOException in case of read errors in reading the key file
     * @throws NoSuchAlgorithmException in case of unsupported algorithm
     * @throws KeyStoreException in case of errors in loading the certificates inside the keystore
     */
    public static KeyStore loadJksStore(Path path) throws CertificateException, IOException, NoSuchAlgorithmException, KeyStoreException {
        KeyStore keystore = KeyStore.getInstance("JKS");
        try(InputStream in = Files.newInputStream(path)) {
            // The empty array is a non-null password, so the store's integrity is checked against
            // it; a store saved under another password makes load throw IOException.
            keystore.load(in, new char[0]);
        }

	    return keystore;
    }


    /**
     * Loads a PKCS12 keystore
     *
     * @param path the .pfx keystore path
     * @return the KeyStore object
     * @throws CertificateException in case the certificates in the keystore are invalid or not loadable
     * @throws IOException in case of read errors in reading the key file
     * @throws NoSuchAlgorithmException in case of unsupported algorithm
     * @throws KeyStoreException in case of errors in loading the certificates inside the keystore
     */
    public static KeyStore loadPkcs12Store(Path path) throws CertificateException, IOException, NoSuchAlgorithmException, KeyStoreException {
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        try(InputStream in = Files.newInputStream(path)) {
            // Same password rule as loadJksStore: a PKCS12 file protected by another password
            // fails to load.
            keystore.load(in, new char[0]);
        }

	    return keystore;
    }

    /**
     * Loads a keystore of the JVM default type
     *
     * @param path the keystore path
     * @return the KeyStore object
     * @throws CertificateException in case the certificates in the keystore are invalid or not loadable
     * @throws IOException in case of read errors in reading the key file
     * @throws NoSuchAlgorithmException in case of unsupported algorithm
     * @throws KeyStoreException in case of errors in loading the certificates inside the keystore
     */
    public static KeyStore loadDefaultStore(Path path) throws CertificateException, IOException, NoSuchAlgorithmException, KeyStoreException {
        // The type comes from the keystore.type security property, so the file format accepted
        // depends on JVM configuration.
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        try(InputStream in = Files.newInputStream(path)) {
            keystore.load(in, new char[0]);
        }

	    return keystore;
    }


    /**
     * SHA-1 over the DER encoding of the whole certificate, in uppercase hex with no separators:
     * the 20-byte digest becomes a 40-character string. A new MessageDigest is made per call, so
     * calls share no digest state.
     */
    public static String getCertificateThumbprint(X509Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] der = certificate.getEncoded();
        byte[] digest = md.digest(der);

        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Formatter treats Byte values as unsigned for X, so a byte of -1 prints as "FF" and
            // 10 prints as "0A".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static String findCorrectAlias(String alias, KeyStore keystore) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
      // The store is screened for the first alias starting with the given one
      // that actually contains a key

      Enumeration<String> aliases = keystore.aliases();
      // Aliases are tested in the order the store enumerates them, which the KeyStore API doesn't
      // fix; with two matching key entries, either may be returned.
      while(aliases.hasMoreElements()) {
        final String entry = aliases.nextElement();
        // The prefix test is case-sensitive. Given "agent" with entries "agent-ca" (certificate
        // only) and "agent-key" (key), "agent-ca" matches the prefix but holds no key, so
        // "agent-key" is returned.
        if (entry.startsWith(alias)) {
          // A certificate-only entry yields null and is skipped, but a key protected by a
          // non-empty password throws UnrecoverableKeyException out of the method instead of
          // moving on to the next alias.
          Key key =keystore.getKey(entry, new char[]{});
          if (key != null) {
            return entry;
          }
        }
      }

      // Falls back to the given alias unchanged when nothing matches, so callers may receive a
      // name that holds no key; loadPrivateKey would then return null for it.
      return alias;
    }
}
