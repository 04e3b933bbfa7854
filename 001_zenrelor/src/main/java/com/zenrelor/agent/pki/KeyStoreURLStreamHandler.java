/*
 * Maps the paths trust_store and key_store under the customkeystore scheme to the current trust
 * and key stores, and serves each one as serialised bytes. A factory installed once per JVM links
 * the scheme to this handler, and each connection takes a snapshot of the store at the moment it
 * is opened.
 */
package com.zenrelor.agent.pki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

// Registers a custom protocol handler so that KeyStore instances can be loaded via URL scheme.
public class KeyStoreURLStreamHandler extends URLStreamHandler {
    private static final String PROTOCOL_NAME = "customkeystore";

    private static final String TRUST_STORE_PATH = "trust_store";
    private static final String KEY_STORE_PATH = "key_store";

    public static final String TRUST_STORE_URL = PROTOCOL_NAME + ":" + TRUST_STORE_PATH;
    public static final String KEY_STORE_URL = PROTOCOL_NAME + ":" + KEY_STORE_PATH;

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        try {
            // For a URL such as customkeystore:trust_store the path is trust_store, which selects
            // the store; any other path falls through to the IOException below.
            if (TRUST_STORE_PATH.equals(url.getPath())) {
                return getURLConnection(url, ZenrelorSSLContext.getContext().getTrustStore());
            } else if (KEY_STORE_PATH.equals(url.getPath())) {
                return getURLConnection(url, ZenrelorSSLContext.getContext().getKeyStore());
            }
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
            throw new RuntimeException(e);
        }
        throw new IOException("Unknown path: " + url.getPath());
    }

    private static URLConnection getURLConnection(URL url, KeyStore keyStore) throws KeyStoreException, IOException,
            NoSuchAlgorithmException, CertificateException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The store is written out afresh on every open, so later changes to it appear only in
        // connections opened afterwards.
        keyStore.store(out, new char[0]);
        return new ByteArrayURLConnection(url, out.toByteArray());
    }


    private static class ByteArrayURLConnection extends URLConnection {
        private final byte[] bytes;

        protected ByteArrayURLConnection(URL url, byte[] bytes) {
            super(url);
            this.bytes = bytes;
        }

        /**
         * Nothing needs connecting, because the bytes are already held in memory.
         */
        @SuppressWarnings("EmptyMethod")
        @Override
        public void connect() throws IOException {
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // Each call returns a new stream that starts at the beginning of the same bytes.
            return new ByteArrayInputStream(bytes);
        }
    }

    private static class KeyStoreURLStreamHandlerFactory implements URLStreamHandlerFactory {
        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            // Returning null for other protocols leaves them to the JVM's default handlers.
            return PROTOCOL_NAME.equals(protocol) ? new KeyStoreURLStreamHandler() : null;
        }
    }

    private static boolean initialized = false;

    /**
     * URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
     * second call, so the flag and synchronized guard against repeated or concurrent calls made
     * through this method.
     */
    public synchronized static void ensureInitialized() {
        if (!initialized) {
            URL.setURLStreamHandlerFactory(new KeyStoreURLStreamHandlerFactory());
            initialized = true;
        }
    }
}
