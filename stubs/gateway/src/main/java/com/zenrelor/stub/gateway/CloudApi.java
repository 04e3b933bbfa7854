/*
 * Part of the gateway stand-in (see GatewayStandIn): the cloud API behind its /proxy routes, as
 * the agent's GatewayHttpClient calls it, and the cloud config push. It holds what the user gives
 * it and prints what it receives:
 * - a profile config (a YAML file, sent as it is, so it carries its own config_version): the
 *   check-in then answers success:true (cloud config on), and each agent that connects gets the
 *   file, encrypted for its certificate, at POST /api/config through the relay;
 * - secrets (a properties file of CONNECTION_ID/PROPERTY=value lines) for POST
 *   /on_prem_api/resolve_property, answered encrypted for the caller's certificate;
 * - activation codes it issues (a JWS signed with its CA key, claims sub and gw): POST
 *   /on_prem_api/activate signs a CSR with the CA when its code verifies and names the CSR's CN,
 *   and /on_prem_api/refresh signs a CSR for a CN it has issued a certificate to;
 * - POST /v2/logs (LoggingEventBatch) and /v2/metrics (Prometheus text) are printed and kept.
 */
package com.zenrelor.stub.gateway;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelor.agent.telemetry.log.Protocol;

import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public final class CloudApi {
    /** The routes that answer without a client certificate: the agent has none yet. */
    static final Set<String> ACTIVATION = Set.of("/proxy/on_prem_api/activate", "/proxy/on_prem_api/refresh");
    private static final Set<String> ROUTES = Set.of("/proxy/on_prem_api/activate", "/proxy/on_prem_api/refresh",
            "/proxy/on_prem_api/resolve_property", "/proxy/v2/logs", "/proxy/v2/metrics");
    /** The certificate extension the agent reads its gateway address from. */
    private static final ASN1ObjectIdentifier GATEWAY_OID = new ASN1ObjectIdentifier("1.3.188.1.1.1");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Base64.Encoder B64URL = Base64.getUrlEncoder().withoutPadding();

    record Answer(HttpResponseStatus status, String body) {
    }

    private final X509Certificate caCert;
    private final PrivateKey caKey;
    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    /** Log events received, one "LEVEL logger: message" line each. */
    public final List<String> logs = new CopyOnWriteArrayList<>();
    /** Metrics bodies received, in Prometheus text format. */
    public final List<String> metrics = new CopyOnWriteArrayList<>();
    private volatile Path config;
    private volatile Path secrets;
    private volatile String gateway;
    private volatile int relayPort;

    CloudApi(X509Certificate caCert, PrivateKey caKey) {
        this.caCert = caCert;
        this.caKey = caKey;
    }

    /** The profile config (YAML) pushed to the agents; with one, cloud config is on. */
    public CloudApi config(Path yaml) {
        config = yaml;
        return this;
    }

    /** The secrets (properties file of CONNECTION_ID/PROPERTY=value). */
    public CloudApi secrets(Path properties) {
        secrets = properties;
        return this;
    }

    void listening(int httpsPort, int relayPort) {
        this.gateway = "localhost:" + httpsPort;
        this.relayPort = relayPort;
    }

    /** An activation code for an agent with this CN, to be used with --activate --code. */
    public String activationCode(String cn) throws Exception {
        String unsigned = B64URL.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + B64URL.encodeToString(JSON.writeValueAsBytes(Map.of("sub", cn, "gw", gateway)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(caKey);
        signature.update(unsigned.getBytes(StandardCharsets.US_ASCII));
        return unsigned + "." + B64URL.encodeToString(signature.sign());
    }

    String checkin() {
        Path file = config;
        // success:false turns cloud config off in the agent, so the profiles of its local config.yml are kept.
        return file != null ? "{\"success\":true,\"message\":\"cloud config from the gateway stand-in\"}"
                : "{\"success\":false,\"message\":\"cloud config is off at the gateway stand-in\"}";
    }

    boolean serves(String path) {
        return ROUTES.contains(path);
    }

    Answer answer(String path, FullHttpRequest request, X509Certificate agent) throws Exception {
        byte[] body = ByteBufUtil.getBytes(request.content());
        switch (path) {
            case "/proxy/v2/logs" -> {
                for (var event : Protocol.LoggingEventBatch.parseFrom(body).getEventsList()) {
                    String line = event.getLevel() + " " + event.getLoggerName() + ": " + event.getMessage();
                    logs.add(line);
                    System.out.println("Gateway stand-in: log " + line);
                }
            }
            case "/proxy/v2/metrics" -> {
                String text = new String(body, StandardCharsets.UTF_8);
                metrics.add(text);
                System.out.println("Gateway stand-in: metrics, " + text.lines().filter(l -> !l.startsWith("#")).count() + " samples");
            }
            case "/proxy/on_prem_api/resolve_property" -> {
                Map<?, ?> json = JSON.readValue(body, Map.class);
                Properties values = new Properties();
                if (secrets != null) {
                    try (var reader = Files.newBufferedReader(secrets)) {
                        values.load(reader);
                    }
                }
                String value = values.getProperty(json.get("connection_id") + "/" + json.get("property"));
                System.out.println("Gateway stand-in: secret " + json.get("connection_id") + "/" + json.get("property")
                        + (value == null ? " not found" : " sent"));
                return value == null ? new Answer(HttpResponseStatus.NOT_FOUND, "{\"error\":\"no such secret\"}")
                        : new Answer(HttpResponseStatus.OK, encrypt(agent.getPublicKey(), value));
            }
            default -> {
                return sign(path.endsWith("/activate"), JSON.readValue(body, Map.class));
            }
        }
        return new Answer(HttpResponseStatus.OK, "{}");
    }

    /** Signs the CSR of an activation (with a code this stand-in issued for its CN) or a refresh. */
    private Answer sign(boolean activation, Map<?, ?> json) throws Exception {
        PKCS10CertificationRequest csr;
        try (var pem = new PEMParser(new StringReader(String.valueOf(json.get("csr"))))) {
            csr = (PKCS10CertificationRequest) pem.readObject();
        }
        var cns = csr == null ? null : csr.getSubject().getRDNs(BCStyle.CN);
        if (cns == null || cns.length == 0
                || !csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
            return new Answer(HttpResponseStatus.BAD_REQUEST, "{\"error\":\"invalid csr\"}");
        }
        String cn = IETFUtils.valueToString(cns[0].getFirst().getValue());
        if (activation ? !cn.equals(verifiedSubject(String.valueOf(json.get("code")))) : !issued.contains(cn)) {
            System.out.println("Gateway stand-in: " + (activation ? "activation" : "refresh") + " refused for CN " + cn);
            return new Answer(HttpResponseStatus.FORBIDDEN, "{\"error\":\"" + (activation ? "invalid activation code" : "unknown agent") + "\"}");
        }
        Instant now = Instant.now();
        var builder = new JcaX509v3CertificateBuilder(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
                new BigInteger(64, new SecureRandom()), Date.from(now.minus(Duration.ofDays(1))), Date.from(now.plus(Duration.ofDays(365))),
                csr.getSubject(), new JcaPKCS10CertificationRequest(csr).getPublicKey())
                .addExtension(GATEWAY_OID, false, gateway.getBytes(StandardCharsets.UTF_8));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
        issued.add(cn);
        System.out.println("Gateway stand-in: " + (activation ? "activated" : "refreshed") + " agent " + cn);
        StringWriter pem = new StringWriter();
        try (var writer = new JcaPEMWriter(pem)) {
            writer.writeObject(cert);
        }
        return new Answer(HttpResponseStatus.OK, JSON.writeValueAsString(Map.of("cert", pem.toString())));
    }

    /** The sub claim of a code signed with this stand-in's CA key, else null. */
    private String verifiedSubject(String code) throws Exception {
        String[] parts = code.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(caCert.getPublicKey());
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        try {
            if (!signature.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
        } catch (SignatureException | IllegalArgumentException e) {
            return null;
        }
        return (String) JSON.readValue(Base64.getUrlDecoder().decode(parts[1]), Map.class).get("sub");
    }

    /** Pushes the config it holds to an agent that has just connected, as the cloud does. */
    void connected(X509Certificate agent) {
        Path file = config;
        if (file == null) {
            return;
        }
        Thread.ofVirtual().start(() -> {
            try {
                var response = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(
                        HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + relayPort + "/api/config"))
                                .POST(HttpRequest.BodyPublishers.ofString(encrypt(agent.getPublicKey(), Files.readString(file))))
                                .build(), HttpResponse.BodyHandlers.ofString());
                System.out.println("Gateway stand-in: config " + file + " pushed, agent answered " + response.body());
            } catch (Exception e) {
                System.out.println("Gateway stand-in: config push failed: " + e);
            }
        });
    }

    /** Encrypts for the holder of the key as the agent's BulkEncryption decrypts: RSA-OAEP key . IV . AES-CBC text. */
    public static String encrypt(PublicKey key, String text) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] aesKey = new byte[32];
        byte[] iv = new byte[16];
        random.nextBytes(aesKey);
        random.nextBytes(iv);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        Base64.Encoder b64 = Base64.getEncoder();
        return b64.encodeToString(rsa.doFinal(aesKey)) + "." + b64.encodeToString(iv) + "."
                + b64.encodeToString(aes.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
