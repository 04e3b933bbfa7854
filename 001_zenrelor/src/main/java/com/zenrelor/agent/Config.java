/*
 * Collects agent settings from layered Spring property sources and also keeps an older static
 * Properties store. initialize builds three layers, searched in the order cli, system properties,
 * then the bundled zenrelor.properties. enrich later inserts values read from the agent
 * certificate or the activation token ahead of the bundled layer. Lookups go through a
 * PropertySourcesPropertyResolver, and each layer maps a requested key to the names it really
 * holds, so "gateway" finds agent.default.gateway. The deprecated static methods fill and read the
 * shared PROPERTIES object instead and never touch an instance.
 */
package com.zenrelor.agent;

import com.zenrelor.agent.jwt.JwsAccessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import joptsimple.OptionSet;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.JOptCommandLinePropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertyResolver;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.PropertySources;
import org.springframework.core.env.PropertySourcesPropertyResolver;

public class Config implements PropertyResolver, PropertySources {

    private static final Logger LOG = LoggerFactory.getLogger(Config.class);
    /**
     * Process-wide store behind the deprecated static API; each static override writes into it,
     * and a later write replaces an earlier value for the same key.
     */
    private static final Properties PROPERTIES = new Properties();

    public static final String DEFAULT_GATEWAY_OID = "1.3.188.1.1.1";
    public static final String DEFAULT_GATEWAY_PROPERTY = "agent.default.gateway";
    public static final String SERVER_CERTIFICATE_PROPERTY = "gateway.ca.file";
    public static final String SERVER_CERTIFICATE_DEFAULT = "root_ca_prod.pem|root_ca_prod_new.pem";
    public static final String AGENT_VERSION_PROPERTY = "agent.version";
    public static final String AGENT_VERSION_DEFAULT = "unknown";

    /**
     * Maps each certificate OID read by overrideFromCertificate and enrich to the property name
     * its value is stored under; it holds one entry.
     */
    private static final Map<String, String> CERTIFICATE_CONFIGURATION_OIDS = Map.of(
            DEFAULT_GATEWAY_OID, DEFAULT_GATEWAY_PROPERTY);

    /**
     * Properties.load adds or replaces the keys found in the stream and keeps any keys the stream
     * does not mention.
     */
    private static void overrideFromStream(InputStream input) throws IOException {
        PROPERTIES.load(input);
    }

    @Deprecated
    public static void overrideFromMap(Map<String, String> map) {
        map.forEach(PROPERTIES::setProperty);
    }

    @Deprecated
    public static void overrideFromFile(Path path) {
        LOG.info("Applying configuration file from filesystem: '{}'", path.toAbsolutePath());
        try (InputStream input = Files.newInputStream(path)) {
            overrideFromStream(input);
        } catch (IOException e) {
            throw new RuntimeException("Error reading Zenrelor config 'file:" + path + "'", e);
        }
    }

    private static void overrideFromProperties() {
        LOG.info("Applying configuration file from resources: '{}'", "zenrelor.properties");
        try (InputStream input =
                     Config.class.getClassLoader()
                             .getResourceAsStream("zenrelor.properties")) {
            overrideFromStream(input);
        } catch (IOException e) {
            throw new RuntimeException("Error reading Zenrelor config 'resources:zenrelor.properties'", e);
        }
    }

    /**
     * Parses one DER object from the raw bytes; for getExtensionValue output this is the OCTET
     * STRING that wraps the extension's value.
     */
    private static ASN1Primitive extractASN1Primitive(byte[] bytes) throws IOException {
        try (ByteArrayInputStream is1 = new ByteArrayInputStream(bytes);
                ASN1InputStream is2 = new ASN1InputStream(is1)) {
            return is2.readObject();
        }
    }

    /**
     * Tries the custom extension first and returns its octets as UTF-8 text. If the extension is
     * missing or is not an octet string, it falls back to the certificate's DNS subject
     * alternative names, and that fallback does not depend on the oid. Returns null when neither
     * yields a value.
     */
    private static String extractPropertyFromCertificate(X509Certificate cert, String oid) {
        // Check for custom extension
        byte[] bytes = cert.getExtensionValue(oid);

        if (bytes != null) {
            ASN1Primitive primitive;
            try {
                primitive = extractASN1Primitive(bytes);
            } catch (IOException e) {
                throw new RuntimeException("Error reading Zenrelor config from certificate", e);
            }

            // Its a custom extension
            if (primitive instanceof DEROctetString octetString) {
                return new String(octetString.getOctets(), StandardCharsets.UTF_8);
            }
        }

        // Check for subject alt names
        Collection<List<?>> sans;
        try {
            sans = cert.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            throw new RuntimeException("Error reading Zenrelor config from certificate", e);
        }
        if (sans != null) {
            List<String> hostnames = new ArrayList<>();
            for (List<?> san : sans) {
                // Each SAN entry is a two-element list holding the GeneralName type number and its
                // value; type 2 is dNSName in X.509, and only String values are kept.
                Integer type = (Integer) san.get(0);
                if (type == 2) {
                    Object value = san.get(1);
                    if (value instanceof String name) {
                        hostnames.add(name);
                    }
                }
            }

            if (!hostnames.isEmpty()) {
                // Several names are joined with '|', the same separator used in
                // SERVER_CERTIFICATE_DEFAULT; for example SANs host1 and host2 give "host1|host2".
                return String.join("|", hostnames);
            }
        }

        return null;
    }

    @Deprecated
    public static boolean overrideFromCertificate(X509Certificate cert) {
        LOG.info("Applying configuration file from agent certificate with CN = {}",
                cert.getSubjectX500Principal().getName());
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, String> entry : CERTIFICATE_CONFIGURATION_OIDS.entrySet()) {
            String value = extractPropertyFromCertificate(cert, entry.getKey());
            if (value != null) {
                map.put(entry.getValue(), value);
            }
        }
        overrideFromMap(map);
        return !map.isEmpty();
    }

    @Deprecated
    public static void init() {
        // Clearing first drops any earlier overrides, so init must run before overrideFromFile,
        // overrideFromMap or overrideFromCertificate, or it wipes what they set.
        PROPERTIES.clear();
        overrideFromProperties();
    }

    @Deprecated
    public static void clear() {
        PROPERTIES.clear();
    }

    @Deprecated
    public static String getVersion() {
        return PROPERTIES.getProperty(AGENT_VERSION_PROPERTY, AGENT_VERSION_DEFAULT);
    }

    @Deprecated
    public static String getDefaultGateway() {
        return PROPERTIES.getProperty(DEFAULT_GATEWAY_PROPERTY);
    }

    @Deprecated
    public static String getGatewayCertificates() {
        return PROPERTIES.getProperty(SERVER_CERTIFICATE_PROPERTY, SERVER_CERTIFICATE_DEFAULT);
    }

    @Deprecated
    public static void log() {
        if (LOG.isDebugEnabled()) {
            PROPERTIES.forEach((name, value) -> LOG.debug("[CONFIG] {} = {}", name, value));
        }
    }

    /**
     * The resolver wraps this same MutablePropertySources object, so layers added by enrich are
     * seen by later lookups; enrich and the PropertySources views lock on it.
     */
    private final MutablePropertySources sources;
    private final PropertySourcesPropertyResolver resolver;

    private Config(MutablePropertySources sources) {
        this.sources = sources;
        this.resolver = new PropertySourcesPropertyResolver(sources);
    }

    /**
     * The certificate layer answers only the key "gateway". Any other key, including
     * agent.default.gateway itself, maps to no alias and is not found in this layer. The layer is
     * added even when the map is empty.
     */
    public final void enrich(X509Certificate certificate) {
        LOG.info("Applying configuration from agent certificate");

        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, String> entry : CERTIFICATE_CONFIGURATION_OIDS.entrySet()) {
            String value = extractPropertyFromCertificate(certificate, entry.getKey());
            if (value != null) {
                map.put(entry.getValue(), value);
            }
        }

        PropertySourceOfMap source = new PropertySourceOfMap("certificate", map, key -> {
            return switch (key) {
                case "gateway" -> List.of(DEFAULT_GATEWAY_PROPERTY);
                default -> List.of();
            };
        });

        // Inserting ahead of activation when that layer exists gives the order cli, properties,
        // certificate, activation, builtin, whichever enrich runs first, so a certificate gateway
        // wins over a token gateway.
        synchronized (sources) {
            if (sources.contains("activation")) {
                sources.addBefore("activation", source);
            } else {
                sources.addBefore("builtin", source);
            }
        }
    }

    /**
     * Reads the "gw" claim of the token body. When that claim is absent no layer is added, which
     * also keeps a null value out of Map.of, which rejects nulls.
     */
    public final void enrich(JwsAccessor jws) {
        LOG.info("Applying configuration from activation token");

        // Agent gateway endpoint
        String gw = jws.getBody().get("gw", String.class);

        if (gw != null) {
            PropertySourceOfMap source = new PropertySourceOfMap("activation",
                    Map.of(DEFAULT_GATEWAY_PROPERTY, gw), key -> {
                return switch (key) {
                    case "gateway" -> List.of(DEFAULT_GATEWAY_PROPERTY);
                    default -> List.of();
                };
            });

            synchronized (sources) {
                sources.addBefore("builtin", source);
            }
        }
    }

    /**
     * A missing resource or a read error leaves this layer empty instead of failing startup. Keys
     * other than "gateway" are looked up under their own names.
     */
    private static PropertySource<?> getBuiltin() {
        Properties properties = new Properties();
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream("zenrelor.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // Ignore
        }
        return new PropertySourceOfProperties("builtin", properties, key -> {
            return switch (key) {
                case "gateway" -> List.of(DEFAULT_GATEWAY_PROPERTY);
                default -> List.of(key);
            };
        });
    }

    /**
     * Each addFirst puts the new layer in front, so adding builtin, then properties, then cli
     * gives the search order cli, properties, builtin. System properties are reached with an
     * "agent." prefix: getProperty("version") reads the system property agent.version, and
     * "out-dir" reads agent.conf.dir. A null options leaves out the cli layer.
     */
    public static Config initialize(OptionSet options) {
        MutablePropertySources sources = new MutablePropertySources();

        // Builtin properties
        sources.addFirst(getBuiltin());

        // System properties
        sources.addFirst(new PropertySourceOfProperties("properties",
                System.getProperties(), key -> {
            return switch (key) {
                case "out-dir" -> List.of("agent.conf.dir");
                default -> List.of("agent." + key);
            };
        }));

        // Command line properties
        if (options != null) {
            sources.addFirst(new JOptCommandLinePropertySource("cli", options));
        }

        return new Config(sources);
    }

    /**
     * The PropertyResolver methods below delegate to the resolver, which checks the layers in
     * order and returns the first value found.
     */
    @Override
    public boolean containsProperty(String key) {
        return resolver.containsProperty(key);
    }

    @Override
    public String getProperty(String key) {
        // Example: getProperty("gateway") checks the cli option gateway, then the system property
        // agent.gateway, then agent.default.gateway in the certificate, activation and builtin
        // layers.
        return resolver.getProperty(key);
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        return resolver.getProperty(key, defaultValue);
    }

    @Override
    public <T> T getProperty(String key, Class<T> targetType) {
        return resolver.getProperty(key, targetType);
    }

    @Override
    public <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
        return resolver.getProperty(key, targetType, defaultValue);
    }

    @Override
    public String getRequiredProperty(String key) throws IllegalStateException {
        return resolver.getRequiredProperty(key);
    }

    @Override
    public <T> T getRequiredProperty(String key, Class<T> targetType) throws IllegalStateException {
        return resolver.getRequiredProperty(key, targetType);
    }

    @Override
    public String resolvePlaceholders(String text) {
        return resolver.resolvePlaceholders(text);
    }

    @Override
    public String resolveRequiredPlaceholders(String text) throws IllegalArgumentException {
        return resolver.resolveRequiredPlaceholders(text);
    }

    @Override
    public boolean contains(String name) {
        // These views take the same lock as enrich, so they do not run while enrich is inserting a
        // layer.
        synchronized (sources) {
            return sources.contains(name);
        }
    }

    @Override
    public PropertySource<?> get(String name) {
        synchronized (sources) {
            return sources.get(name);
        }
    }

    @Override
    public Iterator<PropertySource<?>> iterator() {
        synchronized (sources) {
            return sources.iterator();
        }
    }
}
