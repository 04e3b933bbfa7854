/*
 * Shared steps of agent activation. execute checks the key, prepares the output directory, sends
 * the certificate request through a gateway REST client, validates the returned certificates and
 * writes cert.pem and cert.key. createGatewayClient builds that client from Config by resolving
 * the gateway address, loading trusted gateway certificates from a file or bundled resources, and
 * applying an optional proxy. Every failure is reported as an application exception so the caller
 * can map it to an exit status.
 */
package com.zenrelor.agent.pki;

import com.zenrelor.agent.ApplicationConfigurationException;
import com.zenrelor.agent.ApplicationRuntimeException;
import com.zenrelor.agent.Config;
import com.zenrelor.agent.config.Configuration;
import com.zenrelor.agent.config.GatewayAddress;
import com.zenrelor.agent.config.HttpProxyConfig;
import com.zenrelor.agent.http.outbound.GatewayHttpClient;
import com.zenrelor.agent.http.outbound.OutboundDestination;
import com.zenrelor.agent.net.AgentSSLContext;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Collection;
import java.util.Optional;

import javax.net.ssl.SSLContext;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.springframework.web.client.RestOperations;

abstract class ActivatorCommon {
    protected static void execute(RestOperations client,
                                  CertificateRequest request,
                                  Path outdir,
                                  boolean force) {
        KeyPair keys = request.getKeys();
        // Accepts only RSA private keys with a modulus of 2048 to 4096 bits inclusive. A 3072-bit
        // key passes; a 1024-bit key or any non-RSA key is reported as a configuration error.
        if (keys.getPrivate() instanceof RSAPrivateKey rsa) {
            int length = rsa.getModulus().bitLength();
            if (length < 2048 || length > 4096) {
                throw new ApplicationConfigurationException(
                    "Only 2048 and 4096 bit RSA keys are supported by this version of agent");
            }
        } else {
            throw new ApplicationConfigurationException(
                "Only 2048 and 4096 bit RSA keys are supported by this version of agent");
        }

        // Runs before the server is contacted, so a bad output path or existing files fail without
        // any network request.
        try {
            if (!Files.exists(outdir)) {
                Files.createDirectories(outdir);
            }
        } catch (IOException e) {
            throw new ApplicationRuntimeException("Failed to create output directory: " + e.getMessage());
        }
        Path cert = outdir.resolve("cert.pem");
        Path key = outdir.resolve("cert.key");
        // Without force, an existing cert.pem or cert.key stops the run; with force, both are
        // truncated and rewritten below.
        if (!force) {
            if (Files.exists(cert)) {
                throw new ApplicationRuntimeException("There is already a certificate file in the output directory: " + cert);
            } else if (Files.exists(key)) {
                throw new ApplicationRuntimeException("There is already a key file in the output directory: " + key);
            }
        }

        CertificateResult result;
        try {
            result = request.execute(client);
        } catch (Exception e) {
            throw new ApplicationRuntimeException("Failed to activate agent due to error " + e.getMessage());
        }

        // Every certificate in the returned PEM text is parsed before any file is written, so an
        // invalid response leaves the output directory untouched.
        Collection<? extends Certificate> certificates;
        try {
            CertificateFactory x509 = CertificateFactory.getInstance("X.509");
            certificates = x509.generateCertificates(new ByteArrayInputStream(result.certificate().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new ApplicationRuntimeException("Remote server returned an invalid certificate");
        }

        // Re-encodes every parsed certificate as PEM into cert.pem.
        try (BufferedWriter bw = Files.newBufferedWriter(cert, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
             JcaPEMWriter pw = new JcaPEMWriter(bw)) {
            for (Certificate certificate : certificates) {
                pw.writeObject(certificate);
            }
        } catch (IOException e) {
            throw new ApplicationRuntimeException(
                "Failed to save agent certificate file to the output directory: " + e.getMessage());
        }

        // On POSIX file systems the key file is created empty and restricted to owner read/write
        // before the private key is written into it. Elsewhere the permission step is skipped. A
        // failure here leaves cert.pem already written.
        try {
            if (!Files.exists(key)) {
                Files.createFile(key);
            }
            if (Files.getFileStore(key).supportsFileAttributeView(PosixFileAttributeView.class)) {
                Files.setPosixFilePermissions(key, PosixFilePermissions.fromString("rw-------"));
            }
        } catch (IOException e) {
            throw new ApplicationRuntimeException(
                "Failed to save agent key file to the output directory: " + e.getMessage());
        }

        // If this write fails, the cert.pem written earlier stays in place.
        try (BufferedWriter bw = Files.newBufferedWriter(key, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
             JcaPEMWriter pw = new JcaPEMWriter(bw)) {
            pw.writeObject(keys.getPrivate());
        } catch (IOException e) {
            throw new ApplicationRuntimeException(
                "Failed to save agent key file to the output directory: " + e.getMessage());
        }
    }

    /**
     * The client URI combines the https scheme, the gateway host and port, and the /proxy path;
     * trust builds its SSL context, and an absent proxy config is passed as null.
     */
    static RestOperations createGatewayClient(GatewayAddress address, X509Certificate[] trust, Optional<HttpProxyConfig> proxyConfig)
        throws IOException, GeneralSecurityException {
        SSLContext ssl = GatewayHttpClient.createSslContext(trust);
        return new GatewayHttpClient(
            URI.create("https://" + address.host() + ":" + address.port() + "/proxy"),
            OutboundDestination.API, ssl, "activator", proxyConfig.orElse(null));
    }

    static RestOperations createGatewayClient(Config config) {
        // GatewayAddress.parse may yield several addresses; only the first is used, and an empty
        // result becomes a runtime error.
        String gatewayOption = config.getRequiredProperty("gateway");
        GatewayAddress gateway = GatewayAddress.parse(gatewayOption)
            .stream()
            .findFirst().orElseThrow(() -> new ApplicationRuntimeException(
                "No gateway specified implicitly in cert/token or explicitly using options"));

        X509Certificate[] trust;
        // Load custom certificates file
        if (config.containsProperty("cert")) {
            // A user-supplied certificate file replaces the bundled defaults rather than adding to
            // them.
            trust = AgentSSLContext.readServerCertificates(config.getProperty("cert"),
                AgentSSLContext::loadServerCertificates);
        } else {
            // Load standard Zenrelor CAs
            trust = AgentSSLContext.readServerCertificates(
                config.getProperty("gateway.ca.file", "root_ca_prod.pem|root_ca_prod_new.pem"),
                path -> {
                    // Default resource names are looked up on the class path through PKI's class
                    // loader; a missing resource gives a null stream, which is turned into an
                    // error here.
                    try (InputStream in = PKI.class.getClassLoader().getResourceAsStream(path)) {
                        if (in == null) {
                            throw new ApplicationRuntimeException("Failed to load trusted gateway certificates: " +
                                "resource is empty");
                        }
                        return X509PemReader.loadCerts(in.readAllBytes());
                    } catch (IOException | CertificateException e) {
                        throw new ApplicationRuntimeException("Failed to load trusted gateway certificates: "
                            + e.getMessage());
                    }
                });
        }

        // A null or empty trust list stops activation before any client is built.
        if (trust == null || trust.length == 0) {
            throw new ApplicationRuntimeException("No trusted gateway certificates specified");
        }

        // Proxy settings are read from the command-line Config, with an empty Configuration as the
        // second source; the Optional may be empty.
        Optional<HttpProxyConfig> proxyConfig =
            HttpProxyConfig.fromConfiguration(config, Configuration.empty());

        try {
            return createGatewayClient(gateway, trust, proxyConfig);
        } catch (IOException | GeneralSecurityException e) {
            throw new ApplicationRuntimeException("Failed to create gateway client: " + e.getMessage());
        }
    }
}
