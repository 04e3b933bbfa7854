/*
 * RestTemplate backed by a pooled Apache HttpClient 5 whose connections use the given SSL context,
 * restricted to TLS 1.3, with hostname checking. Every request passes through one interceptor. It
 * sets the destination header, gzips a non-empty body when the destination asks for it, and logs
 * method, URI, status and elapsed time at the destination's level. The public constructors differ
 * in where the SSL context, logger name and pool size come from, and both end in the private one.
 * destroy() closes the HttpClient and its pooled connections when the Spring bean is disposed.
 */
package com.zenrelor.agent.http.outbound;

import com.zenrelor.agent.Launcher;
import com.zenrelor.agent.config.HttpClientSupport;
import com.zenrelor.agent.config.HttpProxyConfig;
import com.zenrelor.agent.net.AgentSSLContext;
import com.zenrelor.agent.pki.PKI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.HttpsSupport;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

/**
 * REST client for the gateway's cloud API. Relative URLs are resolved against the base address
 * (for example "https://gw:443/proxy" and "/v2/logs" give "https://gw:443/proxy/v2/logs"), and
 * every request carries the destination header so the gateway can route it. Connections use TLS
 * 1.3 only; the agent client certificate is presented and only the gateway certificates are
 * trusted. Requests to a compressed destination are sent gzip-encoded.
 */
public class GatewayHttpClient extends RestTemplate implements DisposableBean {

    /**
     * Set on every request by intercept, replacing any value already present.
     */
    public static final String DESTINATION_HEADER = "X-Zenrelor-Destination";

    /**
     * The only protocol offered by the socket factory, and the protocol set on contexts built by
     * createSslContext.
     */
    private static final String TLS_PROTOCOL = "TLSv1.3";

    /**
     * Used when the gateway sends no Keep-Alive header; a header value is shortened by the
     * multiplier so the agent closes an idle connection before the gateway does.
     */
    private static final Timeout KEEP_ALIVE_DEFAULT = Timeout.ofSeconds(30);
    /**
     * With 0.8, a gateway keep-alive of 60 seconds becomes 48 seconds.
     */
    private static final double KEEP_ALIVE_MULTIPLIER = 0.8;

    /**
     * Kept so destroy() can close it; RestTemplate reaches it only through the request factory.
     */
    private final CloseableHttpClient httpClient;
    private final OutboundDestination destination;
    private final Logger log;

    /**
     * maxConnections is the value of --max-outbound-conn: the size of the connection pool to the
     * gateway.
     */
    public GatewayHttpClient(URI baseUri, OutboundDestination destination, AgentSSLContext agentSSLContext,
                             @Nullable HttpProxyConfig proxyConfig, int maxConnections)
            throws IOException, GeneralSecurityException {
        // The agent context goes through validated() before an SSL context is created from it. The
        // destination header value doubles as the logger name.
        this(baseUri, destination, agentSSLContext.validated().createSSLContext(), destination.getHeader(),
                proxyConfig, maxConnections);
    }

    /**
     * name tells the clients apart in the log, whose logger is "GatewayHttpClient@name".
     */
    public GatewayHttpClient(URI baseUri, OutboundDestination destination, SSLContext sslContext, String name,
                             @Nullable HttpProxyConfig proxyConfig) {
        // The launcher's default for --max-outbound-conn is held as a string, so it is parsed with
        // Integer.parseInt here.
        this(baseUri, destination, sslContext, name, proxyConfig,
                Integer.parseInt(Launcher.OPTION_MAX_OUTBOUND_CONN_DEFAULT));
    }

    private GatewayHttpClient(URI baseUri, OutboundDestination destination, SSLContext sslContext, String name,
                              @Nullable HttpProxyConfig proxyConfig, int maxConnections) {
        this.destination = destination;
        this.log = LoggerFactory.getLogger(GatewayHttpClient.class.getName() + "@" + name);
        // Proxy settings go onto the builder first. Total and per-route limits are equal, so a
        // single route to the base address can use the whole pool.
        this.httpClient = HttpClientSupport.applyProxyConfig(HttpClients.custom(), proxyConfig)
                .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                        .setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext, new String[]{TLS_PROTOCOL},
                                null, HttpsSupport.getDefaultHostnameVerifier()))
                        .setMaxConnTotal(maxConnections)
                        .setMaxConnPerRoute(maxConnections)
                        .build())
                .setKeepAliveStrategy(new GatewayConnectionKeepAliveStrategy(KEEP_ALIVE_DEFAULT, KEEP_ALIVE_MULTIPLIER))
                .build();
        setRequestFactory(new HttpComponentsClientHttpRequestFactory(httpClient));
        setUriTemplateHandler(new DefaultUriBuilderFactory(baseUri.toString()));
        // The interceptor receives the body as a byte array, which lets gzip replace it before it
        // is sent.
        setInterceptors(List.of(this::intercept));
    }

    /**
     * An SSL context for TLS 1.3 that trusts only the given certificates and has no client
     * certificate, as needed before the agent has one (activation).
     */
    public static SSLContext createSslContext(X509Certificate[] trust) throws IOException, GeneralSecurityException {
        // A null trust strategy means the peer chain is checked against this store alone. No key
        // material is loaded.
        return SSLContexts.custom()
                .loadTrustMaterial(PKI.createTrustStore(List.of(trust)), null)
                .setProtocol(TLS_PROTOCOL)
                .build();
    }

    private ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        HttpHeaders headers = request.getHeaders();
        headers.set(DESTINATION_HEADER, destination.getHeader());
        // Empty bodies, e.g. of GET requests, are sent as-is without Content-Encoding, since gzip
        // of nothing still produces header bytes.
        if (destination.isCompressed() && body.length > 0) {
            body = gzip(body);
            headers.set(HttpHeaders.CONTENT_ENCODING, "gzip");
            // The length must describe the compressed bytes. For example, a 10,000-byte body
            // compressed to 1,500 bytes is sent with Content-Length 1500.
            headers.setContentLength(body.length);
        }

        // nanoTime measures elapsed time regardless of wall-clock changes. Dividing by 1_000_000
        // truncates to whole milliseconds, e.g. 2,500,000 ns logs as 2 ms.
        long start = System.nanoTime();
        try {
            ClientHttpResponse response = execution.execute(request, body);
            log.atLevel(destination.getLogLevel()).log("{} {} -> {} in {} ms", request.getMethod(), request.getURI(),
                    response.getStatusCode().value(), (System.nanoTime() - start) / 1_000_000);
            return response;
        } catch (IOException e) {
            log.atLevel(destination.getLogLevel()).log("{} {} failed: {}", request.getMethod(), request.getURI(),
                    e.toString());
            throw e;
        }
    }

    private static byte[] gzip(byte[] body) throws IOException {
        // The initial capacity is a quarter of the input plus room for the gzip header and
        // trailer, e.g. 4,000 bytes start at 1,064. The stream grows if that is too small.
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length / 4 + 64);
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            // Closing the gzip stream writes its trailer, so the array is read only after the
            // block.
            gzip.write(body);
        }
        return out.toByteArray();
    }

    @Override
    public void destroy() throws IOException {
        httpClient.close();
    }
}
