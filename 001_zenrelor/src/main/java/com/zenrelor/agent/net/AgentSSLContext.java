/*
 * Gathers the agent's TLS material, a client private key with its certificate chain plus the
 * trusted gateway certificates, and builds a TLSv1.3 SSLContext from it. load picks where the
 * material comes from: PEM files with default paths under conf, a PKCS12 or JKS keystore, or the
 * Windows certificate store. Server certificates come from a '|'-separated list of files or, when
 * none is given, from classpath resources named by Config. Construction extracts the client CN,
 * which also checks the leaf certificate's validity dates. isValid needs all three parts, and both
 * createSSLContext and validated reject an incomplete context.
 */
package com.zenrelor.agent.net;

import com.zenrelor.agent.Config;
import com.zenrelor.agent.pki.CryptoUtil;
import com.zenrelor.agent.pki.CryptoUtilWindows;
import com.zenrelor.agent.pki.PKI;
import com.zenrelor.agent.pki.X509PemReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLContext;

import org.apache.hc.core5.ssl.SSLContexts;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.util.Assert;

public class AgentSSLContext {
    /**
     * NONE has no key and no trusted certificates, so isValid is false; its client chain is a
     * one-element array holding null.
     */
    public static final AgentSSLContext NONE = new AgentSSLContext((PrivateKey) null, null, null);
    private final PrivateKey clientKey;
    private final X509Certificate[] clientCertificates;
    private final X509Certificate[] serverCertificates;
    private final String clientCN;

    public AgentSSLContext(PrivateKey clientKey, X509Certificate clientCert, X509Certificate[] serverCert) {
        this.clientKey = clientKey;
        // The single certificate is wrapped in a one-element chain, and its CN is read only when
        // it is non-null.
        this.clientCertificates = new X509Certificate[]{clientCert};
        this.serverCertificates = serverCert;
        this.clientCN = (clientCert != null) ? extractCN(clientCert) : null;
    }

    public AgentSSLContext(String clientKeyFilePath, String clientCertificateFilePath, String serverCertificateFilePaths) {
        // With a null path, the key and certificates fall back to conf/cert.key and conf/cert.pem
        // and become null if those files are absent, leaving the context invalid instead of
        // failing.
        this.clientKey = loadAgentKey(clientKeyFilePath);
        this.clientCertificates = loadAgentCertificates(clientCertificateFilePath);
        this.clientCN = this.clientCertificates != null ? extractCN(this.clientCertificates) : null;
        // A null server path means the built-in gateway certificates, loaded as classpath
        // resources; a null value from Config gives null server certificates.
        if (serverCertificateFilePaths == null) {
            this.serverCertificates = readServerCertificates(Config.getGatewayCertificates(), this::loadGatewayCertificate);
        } else {
            this.serverCertificates = readServerCertificates(serverCertificateFilePaths, AgentSSLContext::loadServerCertificates);
        }
    }

    /**
     * The client key and certificate chain come from a keystore entry, the trusted server
     * certificates as in the constructor above. The order of the parameters keeps this constructor
     * apart from the one that takes a single certificate.
     */
    private AgentSSLContext(X509Certificate[] clientCertificates, PrivateKey clientKey, String serverCertificateFilePaths) {
        this.clientKey = clientKey;
        this.clientCertificates = clientCertificates;
        this.clientCN = extractCN(clientCertificates);
        if (serverCertificateFilePaths == null) {
            this.serverCertificates = readServerCertificates(Config.getGatewayCertificates(), this::loadGatewayCertificate);
        } else {
            this.serverCertificates = readServerCertificates(serverCertificateFilePaths, AgentSSLContext::loadServerCertificates);
        }
    }

    /**
     * Loads the agent SSL context from the command line options: the client key and certificate
     * from a keystore when --keystore-pkcs12, --keystore-jks or --keystore-windows-my is given
     * (entry --key-id, else the first key entry; password --keystore-password, else empty),
     * otherwise from the PEM files --key and --pem; the gateway certificates from --cert. Outside
     * connector mode the context must be complete.
     */
    public static AgentSSLContext load(ConfigurableEnvironment env) {
        String certs = env.getProperty("cert");
        String pkcs12 = env.getProperty("keystore-pkcs12");
        String jks = env.getProperty("keystore-jks");
        boolean windowsMy = env.containsProperty("keystore-windows-my");

        AgentSSLContext context;
        // pkcs12 takes precedence over jks, which takes precedence over the Windows store; with
        // none of them the PEM files are used.
        if (pkcs12 == null && jks == null && !windowsMy) {
            context = new AgentSSLContext(env.getProperty("key"), env.getProperty("pem"), certs);
        } else {
            char[] password = env.getProperty("keystore-password", "").toCharArray();
            String keyId = env.getProperty("key-id");
            KeyStore keyStore = loadKeyStore(pkcs12 != null ? "PKCS12" : jks != null ? "JKS" : null,
                    pkcs12 != null ? pkcs12 : jks, keyId, password);
            try {
                String alias = findKeyAlias(keyStore, keyId);
                X509Certificate[] chain = CryptoUtil.loadCertificateChain(keyStore, alias);
                // An empty chain is rejected here because extractCN reads its first element.
                if (chain.length == 0) {
                    throw new AgentNonRecoverableException("No agent certificate for key '" + alias + "' in the keystore");
                }
                context = new AgentSSLContext(chain, CryptoUtil.loadPrivateKey(keyStore, alias, password), certs);
            } catch (GeneralSecurityException e) {
                throw new AgentNonRecoverableException(String.format("Failed to read agent key from keystore, got %s", e));
            }
        }
        // When connector-listen is present, an incomplete context is returned as is; otherwise
        // validated throws AgentNonRecoverableException.
        return env.containsProperty("connector-listen") ? context : context.validated();
    }

    /**
     * The entry named keyId, else the first key entry whose alias starts with keyId (any key entry
     * when keyId is null), as the Windows store may suffix the friendly name.
     */
    private static String findKeyAlias(KeyStore keyStore, String keyId) throws KeyStoreException {
        // An exact key-entry alias wins; a certificate-only entry with that name falls through to
        // the prefix scan.
        if (keyId != null && keyStore.isKeyEntry(keyId)) {
            return keyId;
        }
        // Aliases are tried in the keystore's enumeration order, so with keyId "agent" and no
        // exact match, the first key entry such as "agent-1" is taken.
        for (String alias : Collections.list(keyStore.aliases())) {
            if ((keyId == null || alias.startsWith(keyId)) && keyStore.isKeyEntry(alias)) {
                return alias;
            }
        }
        throw new AgentNonRecoverableException(
                "No agent key " + (keyId == null ? "" : "'" + keyId + "' ") + "found in the keystore");
    }

    /**
     * A null type means the Windows CurrentUser "My" store, where keyId names the certificate.
     */
    private static KeyStore loadKeyStore(String type, String path, String keyId, char[] password) {
        try {
            if (type == null) {
                if (keyId == null) {
                    throw new AgentNonRecoverableException("Option --key-id is required with --keystore-windows-my");
                }
                // A null result from the Windows import means no matching certificate was found.
                KeyStore keyStore = CryptoUtilWindows.importPrivateKeyAndCertificate(keyId, password);
                if (keyStore == null) {
                    throw new AgentNonRecoverableException("Agent certificate '" + keyId + "' not found in the Windows store");
                }
                return keyStore;
            }
            // No default path is passed, so a missing file fails with a "Missing keystore file"
            // error.
            Path filePath = load("keystore", path, null, p -> p);
            KeyStore keyStore = KeyStore.getInstance(type);
            try (InputStream in = Files.newInputStream(filePath)) {
                keyStore.load(in, password);
            }
            return keyStore;
        } catch (IOException | GeneralSecurityException e) {
            throw new AgentNonRecoverableException(String.format("Failed to load keystore '%s', got %s", path, e));
        }
    }

    public static X509Certificate[] readServerCertificates(String raw, Function<String, X509Certificate[]> loader) {
        if (raw == null) return null;
        // Each '|'-separated entry may yield several certificates, and all are flattened in order,
        // e.g. "a.pem|b.pem" holding two and one certificates gives three.
        return Stream.of(raw.split("\\|"))
                .map(loader)
                .flatMap(Stream::of)
                .toArray(X509Certificate[]::new);
    }

    @FunctionalInterface
    public interface Loader<T> {
        T load(Path path) throws IOException, CertificateException;
    }

    private static <T> T load(String type, String path, String defaultPath, Loader<T> loader) {
        // An explicit path must exist; only the default path may be absent, and then null is
        // returned.
        boolean mustExist = true;
        if (path == null) {
            path = defaultPath;
            mustExist = false;
        }

        Path filePath;

        try {
            // Paths.get rejects malformed strings with InvalidPathException, which is reported as
            // a non-recoverable error.
            filePath = Paths.get(path);
        } catch (InvalidPathException e) {
            throw new AgentNonRecoverableException(String.format("Invalid %s path '%s': %s",type, path, e.getMessage()));
        }

        if (!Files.exists(filePath)) {
            if (mustExist) {
                throw new AgentNonRecoverableException(String.format("Missing %s file '%s'",type, path));
            }

            return null;
        }

        try {
            return loader.load(filePath);
        } catch (IOException | CertificateException e) {
            throw new AgentNonRecoverableException(String.format("Failed to load %s file '%s', got %s",type, path, e));
        }
    }

    public static PrivateKey loadAgentKey(String path) {
        return load("agent key", path, "conf/cert.key", PKI::parsePrivateKey);
    }

    public static X509Certificate loadAgentCertificate(String path) {
        return load("agent certificate", path, "conf/cert.pem", PKI::parseCert);
    }

    public static X509Certificate[] loadAgentCertificates(String path) {
        return load("agent certificates", path, "conf/cert.pem", PKI::parseCerts);
    }

    public static X509Certificate[] loadServerCertificates(String path) {
        // No default path; readServerCertificates passes split entries, which are never null.
        return load("server certificates", path, null, PKI::parseCerts);
    }

    private X509Certificate[] loadGatewayCertificate(String certificatePath) {
        try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(certificatePath)) {
            // getResourceAsStream returns null for a missing resource; this IllegalStateException
            // is not caught below and propagates unwrapped.
            if (in == null) {
                throw new IllegalStateException("Cannot open certificate at " + certificatePath);
            }

            return X509PemReader.loadCerts(in.readAllBytes());
        } catch (IOException | CertificateException e) {
            throw new AgentNonRecoverableException(String.format("Failed to load gateway certificates, got %s",e));
        }
    }

    private static String extractCN(X509Certificate cert) {
        try {
            // checkValidity throws for a certificate outside its validity dates, so an expired
            // client certificate stops construction.
            cert.checkValidity();
            String dn = cert.getSubjectX500Principal().getName();

            // Use LdapName to parse DN
            LdapName ldapDN = new LdapName(dn);
            // getRdns lists RDNs starting from the rightmost one in the DN string, so with several
            // CN attributes the last one written is returned.
            for (Rdn rdn : ldapDN.getRdns()) {
                if (rdn.getType().equals("CN")) {
                    return rdn.getValue().toString();
                }
            }
        } catch (Exception e) {
            throw new AgentNonRecoverableException("Invalid client certificate, got " + e);
        }

        throw new AgentNonRecoverableException("Invalid client certificate: no CN found");
    }

    private static String extractCN(X509Certificate[] cert) {
        // Only the chain's first certificate is inspected; an empty array throws
        // ArrayIndexOutOfBoundsException.
        return extractCN(cert[0]);
    }

    /**
     * The in-memory key entry is stored and read back with this empty password.
     */
    private static final char[] KEYSTORE_PASSWORD_DEFAULT_CHARS = "".toCharArray();

    public SSLContext createSSLContext() throws GeneralSecurityException, IOException {
        return createSSLContext(x -> {});
    }

    SSLContext createSSLContext(Consumer<List<X509Certificate>> onTrustCapture) throws IOException, GeneralSecurityException {
        Assert.notNull(onTrustCapture, "Agent SSL context onTrustCapture must be not null");

        Assert.isTrue(isValid(), "Agent SSL context is incomplete");

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) initialises an empty in-memory keystore so entries can be added.
        ks.load(null);

        // Each trusted certificate gets its own alias: cert0, cert1 and so on.
        for (int i = 0; i < serverCertificates.length; ++i) {
            ks.setCertificateEntry("cert" + i, serverCertificates[i]);
        }

        KeyStore pks = KeyStore.getInstance(KeyStore.getDefaultType());
        pks.load(null);
        pks.setKeyEntry("agent", clientKey, KEYSTORE_PASSWORD_DEFAULT_CHARS, clientCertificates);

        return SSLContexts.custom()
                .loadTrustMaterial(ks, (chain, authType) -> {
                    onTrustCapture.accept(List.of(chain));
                    return false;
                })
                .loadKeyMaterial(pks, KEYSTORE_PASSWORD_DEFAULT_CHARS)
                .setProtocol("TLSv1.3")
                .build();
    }

    public AgentSSLContext validated() {
        if (!isValid()) {
            throw new AgentNonRecoverableException("Missing agent key or certificate file");
        }
        return this;
    }

    public boolean isValid() {
        // All three parts must be non-null; the CN is not part of the check.
        return clientKey != null && clientCertificates != null && serverCertificates != null;
    }

    public String getClientCN() {
        return clientCN;
    }

    public PrivateKey getClientKey() {
        return clientKey;
    }

    public X509Certificate[] getClientCertificates() {
        return clientCertificates;
    }

    public X509Certificate[] getServerCertificates() {
        return serverCertificates;
    }
}
