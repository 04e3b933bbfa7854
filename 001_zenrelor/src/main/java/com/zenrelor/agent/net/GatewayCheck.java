/*
 * Performs a one-shot reachability check against the gateway. It builds a dedicated HttpClient
 * with the agent's SSL context, the proxy settings and ten-second timeouts, sends a GET to the
 * ping URL and requires a 2xx reply, logging the gateway version from the JSON body on success.
 * During the call, an exec interceptor and the SSL context fill two holders, the request scope and
 * a certificate list. These are read only on failure, to log a RequestDescription before any error
 * is rethrown as AgentNonRecoverableException.
 */
package com.zenrelor.agent.net;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.zenrelor.agent.config.GatewayAddress;
import com.zenrelor.agent.config.HttpClientSupport;
import com.zenrelor.agent.config.HttpProxyConfig;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.classic.ExecChain;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.StatusLine;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class sends simple HTTP request to the gateway specified in the configuration
 * and verifies if it respond or the connection could be established.
 */
public  class GatewayCheck {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Used both as the connect timeout and as the socket read timeout, so each phase gives up
     * after ten seconds instead of waiting indefinitely.
     */
    private static final Timeout GATEWAY_PING_TIMEOUT_MILLIS = Timeout.ofSeconds(10);

    private final Logger log;

    private final AgentSSLContext agentSslContext;
    private final HttpProxyConfig proxyConfig;
    private final String url;

    public GatewayCheck(AgentSSLContext agentSslContext, HttpProxyConfig proxyConfig, GatewayAddress address) {
        this(agentSslContext,
            proxyConfig,
            "https://" + address.host() + ":" + address.port() + "/gateway/ping",
            LoggerFactory.getLogger(GatewayCheck.class)
        );
    }

    GatewayCheck(AgentSSLContext agentSslContext, HttpProxyConfig proxyConfig, String url) {
        this(agentSslContext, proxyConfig, url, LoggerFactory.getLogger(GatewayCheck.class));
    }

    GatewayCheck(AgentSSLContext agentSslContext, HttpProxyConfig proxyConfig, String url, Logger log) {
        this.agentSslContext = agentSslContext;
        this.proxyConfig = proxyConfig;
        this.url = url;
        this.log = log;
    }

    public void invoke() {
        // Filled during execution and read in the catch block; they stay null if the failure comes
        // before the interceptor or SSL context reports anything, and RequestDescription prints
        // that as null or an empty chain.
        var requestScopeCapture = new AtomicReference<ExecChain.Scope>();
        var certificateCapture = new AtomicReference<List<X509Certificate>>();

        var httpGet = new HttpGet(url);

        // Client and response are both closed by try-with-resources, so each invoke builds and
        // discards its own connection pool.
        try (var httpClient = buildHttpClient(requestScopeCapture::set, certificateCapture::set).build();
             var httpResponse = httpClient.execute(httpGet)) {

            final var statusLine = new StatusLine(httpResponse);

            final var statusCode = statusLine.getStatusCode();
            // Integer division keeps only the status class: 204 gives 2 and passes, 403 gives 4
            // and fails. The exception thrown here is caught below like any transport error.
            if (statusCode / 100 != 2) {
                throw new IllegalStateException("Unexpected status " + statusLine +
                        tryProvideHint(statusCode).map(hint -> ", " + hint).orElse(""));
            }

            final var entity = httpResponse.getEntity();
            if (log.isInfoEnabled()) {
                log.info("Gateway ping successful: {} version {}", url, extractGatewayVersion(log, entity));
            }

        } catch (Exception e) {
            // Only the innermost cause's message is logged, such as the underlying connect or
            // handshake error; the full exception stays attached to the rethrown one.
            final var rootCause = Throwables.getRootCause(e);
            log.error("Failed gateway check: {}\n{}",
                    rootCause.getMessage(),
                    new RequestDescription(requestScopeCapture.get(), agentSslContext.getClientCertificates(), certificateCapture.get()));
            throw new AgentNonRecoverableException("Error connecting to the gateway (%s) >> %s".formatted(url, e.getMessage()), e);
        }
    }

    /**
     * Never throws for a bad body: a null entity or unparsable JSON leaves the map empty, and that
     * yields the string "null", as does a body without gateway_version.
     */
    private static String extractGatewayVersion(Logger log, HttpEntity httpEntity) {
        var info = Map.<String, Object>of();
        try {
            if (httpEntity != null) {
                info = MAPPER.readValue(EntityUtils.toString(httpEntity), new TypeReference<>() {});
            }
        } catch (IOException | ParseException e) {
            log.warn("Unable to retrieve gateway version from HTTP response", e);
        }
        return Objects.toString(info.get("gateway_version"));
    }

    private static Optional<String> tryProvideHint(int statusCode) {
        if (statusCode == 403) {
            return Optional.of("check IP Whitelist settings for the on-prem group");
        }
        // Any 5xx, for example 502 or 503, gets the retry hint; every other code gets no hint, and
        // the message ends after the status line.
        if (statusCode / 100 == 5) {
            return Optional.of("try again later");
        }
        return Optional.empty();
    }

    private HttpClientBuilder buildHttpClient(Consumer<ExecChain.Scope> interceptScope,
                                              Consumer<List<X509Certificate>> interceptClientCertificates)
            throws GeneralSecurityException, IOException
    {
        // The SSL context receives the consumer; whatever list it passes is what
        // RequestDescription later shows as the server chain.
        final SSLContext sslContext = agentSslContext.createSSLContext(interceptClientCertificates);

        return HttpClientSupport.applyProxyConfig(HttpClients.custom(), proxyConfig)
                .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                        .setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext))
                        .setDefaultConnectionConfig(ConnectionConfig.custom()
                                .setConnectTimeout(GATEWAY_PING_TIMEOUT_MILLIS)
                                .build())
                        .setDefaultSocketConfig(SocketConfig.custom()
                                .setSoTimeout(GATEWAY_PING_TIMEOUT_MILLIS)
                                .build())
                        .build())
                .addExecInterceptorFirst("intercept-scope", (request, scope, chain) -> {
                    // Added first so the scope is recorded before other interceptors run, giving
                    // the failure report the route, context and original request even when
                    // execution fails further down the chain.
                    interceptScope.accept(scope);
                    return chain.proceed(request, scope);
                });
    }
}
