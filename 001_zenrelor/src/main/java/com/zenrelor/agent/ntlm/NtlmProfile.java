/*
 * Forwards HTTP requests to a backend that requires NTLM authentication and copies the backend
 * response into a servlet response. The constructor reads the profile configuration once. It
 * parses the credential string into an NtlmAuth and builds a pooled HttpClient with the chosen
 * TLS, pool-size and timeout settings, and every call to executeRequest shares that client. Each
 * request gets fresh NTLM credentials. The principal from the last successful response is kept
 * across calls so later requests can be matched to an already authenticated connection. Spring
 * calls destroy on shutdown, which closes the client and its pool.
 */
package com.zenrelor.agent.ntlm;

import com.zenrelor.agent.config.Configuration;
import com.zenrelor.agent.config.ServiceProfile;
import com.zenrelor.agent.http.MalformedRequestException;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.HttpRoute;
import org.apache.hc.client5.http.auth.AuthSchemeFactory;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.auth.StandardAuthScheme;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.auth.NTLMSchemeFactory;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.message.StatusLine;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.util.StringUtils;

public class NtlmProfile extends ServiceProfile implements DisposableBean {

    private static final Logger LOG = LoggerFactory.getLogger(NtlmProfile.class);

    /**
     * Pool limits are at most 10 connections overall and 5 per route, unless cm_max_total or
     * cm_default_max_per_route override them.
     */
    private static final int DEFAULT_NTLM_CM_MAX_TOTAL = 10;
    private static final int DEFAULT_NTLM_CM_MAX_PER_ROUTE = 5;
    /**
     * Timeouts are in milliseconds, so each default is 10 seconds.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    private static final int DEFAULT_CONNECTION_REQUEST_TIMEOUT = 10000;
    private static final int DEFAULT_SOCKET_TIMEOUT = 10000;

    /**
     * Matches any host, port and realm but only the NTLM scheme, so the credentials are offered to
     * NTLM challenges from whatever host the request targets.
     */
    private static final AuthScope AUTH_ANY_NTLM = new AuthScope(null, null, -1, null, "NTLM");
    /**
     * Connection-level headers that describe the backend hop and are not copied onto the servlet
     * response; Set.contains matches them by exact case.
     */
    private static final Set<String> HOP_BY_HOP_HEADERS = Set.of(
        "Connection",
        "Keep-Alive",
        "Proxy-Authenticate",
        "Proxy-Authorization",
        "TE",
        "Trailers",
        "Transfer-Encoding",
        "Upgrade"
    );

    private final String baseUrl;
    private final CloseableHttpClient httpClient;
    private final NtlmAuth auth;
    private final boolean debugMode;

    /**
     * Written after each successful response and read at the start of the next request, possibly
     * from another thread, hence volatile; it stays null until the first success.
     */
    private volatile Principal principal;

    public NtlmProfile(String name, Configuration config) {
        super(name, config);

        debugMode = config.getBooleanOrDefault("debug", false);

        String authConfig = config.getStringRequired("auth", "No 'auth' defined");
        if (debugMode) {
            LOG.info("Debug mode is set to ON for Profile: " + name);
        }
        // Masks everything from the first colon up to the next '@', so 'user:secret@DOM/WS' is
        // logged as 'user:****@DOM/WS'.
        logDebugMsg("'auth' config: " + authConfig.replaceAll(":[^@]*", ":****"));

        baseUrl = config.getStringRequired("base_url", "No 'base_url' defined");
        logDebugMsg("'base_url' config: " + baseUrl);

        // When non-empty, these separate keys replace the username and password parsed from 'auth'
        // (see NtlmAuth.build).
        String username = config.getString("username");
        String password = config.getString("password");

        auth = NtlmAuth.build(authConfig, username, password);
        logDebugMsg("NtlmAuth: " + auth);

        boolean trustAll = config.getBooleanOrDefault("trustAll", false);
        boolean verifyHost = config.getBooleanOrDefault("verifyHost", true);

        logDebugMsg("SSL parameters: trustAll=" + trustAll + ", verifyHost=" + verifyHost);

        PoolingHttpClientConnectionManager connectionManager = null;

        // A custom socket factory registry is built only when trust or host checks are relaxed;
        // otherwise the default connection manager is created below.
        if (trustAll || !verifyHost) {
            try {
                SSLContext sslContext;
                // trustAll accepts every server chain; with only verifyHost=false the default
                // trust material is kept and just the hostname check is replaced.
                if (trustAll) {
                    sslContext = SSLContextBuilder
                        .create()
                        .loadTrustMaterial((chain, authType) -> true)
                        .build();
                } else {
                    sslContext = SSLContextBuilder.create().build();
                }
                HostnameVerifier verifier = null;
                if (!verifyHost) {
                    verifier = new NoopHostnameVerifier();
                }
                connectionManager = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", new SSLConnectionSocketFactory(sslContext, verifier))
                    .build());
                logDebugMsg("SSL socket factory is set");
            } catch (Exception e) {
                LOG.error("Unable to initialize SSL socket factory", e);
            }
        }

        if (connectionManager == null) {
            connectionManager = new PoolingHttpClientConnectionManager();
        }
        connectionManager.setMaxTotal(config.getIntegerOrDefault(
            "cm_max_total", DEFAULT_NTLM_CM_MAX_TOTAL));
        logDebugMsg("CM maxTotal: " + connectionManager.getMaxTotal());

        connectionManager.setDefaultMaxPerRoute(config.getIntegerOrDefault(
            "cm_default_max_per_route", DEFAULT_NTLM_CM_MAX_PER_ROUTE));
        logDebugMsg("CM defaultMaxPerRoute: " + connectionManager.getDefaultMaxPerRoute());

        if (config.hasProperty("cm_max_per_route")) {
            try {
                URI baseUri = new URI(baseUrl);
                String host = baseUri.getHost();
                // URI accepts strings with no host, such as relative paths; these are rejected
                // here so a null host never reaches HttpHost.
                if (host == null) {
                    throw new URISyntaxException(baseUrl, "bad host name");
                }
                String scheme = baseUri.getScheme();
                boolean secure = "https".equalsIgnoreCase(scheme);
                int port = baseUri.getPort() != -1 ? baseUri.getPort() : (secure ? 443 : 80);
                HttpHost httpHost = new HttpHost(scheme, host, port);
                connectionManager.setMaxPerRoute(new HttpRoute(httpHost, null, secure),
                    config.getInteger("cm_max_per_route"));
            } catch (URISyntaxException e) {
                // Only this branch parses base_url, so a malformed base_url fails construction
                // only when cm_max_per_route is present.
                throw new IllegalArgumentException("Invalid 'base_url' provided: " + e.getReason());
            }
        }

        Timeout connectTimeout = Timeout.ofMilliseconds(config.getIntegerOrDefault(
            "http_connect_timeout", DEFAULT_CONNECT_TIMEOUT));
        logDebugMsg("HttpClient connectTimeout: " + connectTimeout);

        Timeout connectionRequestTimeout = Timeout.ofMilliseconds(config.getIntegerOrDefault(
            "http_connection_request_timeout", DEFAULT_CONNECTION_REQUEST_TIMEOUT));
        logDebugMsg("HttpClient connectionRequestTimeout: " + connectionRequestTimeout);

        Timeout socketTimeout = Timeout.ofMilliseconds(config.getIntegerOrDefault(
            "http_socket_timeout", DEFAULT_SOCKET_TIMEOUT));
        logDebugMsg("HttpClient socketTimeout: " + socketTimeout);

        // The socket timeout bounds each read on an open connection. The connect timeout bounds
        // opening the connection, and the connection-request timeout in RequestConfig bounds
        // waiting for a free connection from the pool.
        connectionManager.setDefaultSocketConfig(
            SocketConfig.custom().setSoTimeout(socketTimeout).build());

        connectionManager.setDefaultConnectionConfig(
            ConnectionConfig.custom().setConnectTimeout(connectTimeout).build());

        // Makes NTLM the first scheme tried when the backend offers several in its challenge.
        RequestConfig requestConfig = RequestConfig.custom()
            .setTargetPreferredAuthSchemes(List.of("NTLM"))
            .setConnectionRequestTimeout(connectionRequestTimeout)
            .build();

        httpClient = buildHttpClient(connectionManager, requestConfig);
    }

    /**
     * Runs as the last step of the constructor. An override receives the configured manager and
     * request config and must register an NTLM scheme factory itself for authentication to work.
     */
    protected CloseableHttpClient buildHttpClient(PoolingHttpClientConnectionManager connectionManager, RequestConfig requestConfig) {
        return HttpClients.custom()
            .setConnectionManager(connectionManager)
            .setDefaultRequestConfig(requestConfig)
            // HttpClient 5.4+ no longer registers NTLM by default
            .setDefaultAuthSchemeRegistry(RegistryBuilder.<AuthSchemeFactory>create()
                .register(StandardAuthScheme.NTLM, NTLMSchemeFactory.INSTANCE).build())
            .build();
    }

    /**
     * Requires both username and password after the merge in NtlmAuth.build; otherwise it throws
     * without contacting the backend. Execution or streaming failures are logged and rethrown as
     * MalformedRequestException, possibly after headers or part of the body have already reached
     * the servlet response.
     */
    public void executeRequest(HttpUriRequest httpUriRequest, final HttpServletResponse httpServletResponse) {
        if (auth.username != null && auth.password != null) {
            logDebugMsg("Executing HTTP request to: " + httpUriRequest.getRequestUri());
            try {
                // A new provider and context per call keep the NTLM handshake state per request;
                // the only state shared between calls is the pool and principal.
                BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();

                credentialsProvider.setCredentials(
                    AUTH_ANY_NTLM,
                    new NTCredentials(auth.username, auth.password.toCharArray(), auth.workstation, auth.domain)
                );

                HttpClientContext context = HttpClientContext.create();
                context.setCredentialsProvider(credentialsProvider);

                // Reuse the user token of the last successful response
                if (principal != null) {
                    // HttpClient leases pooled connections by user token, so supplying the earlier
                    // principal lets this request pick up a connection that already completed NTLM
                    // authentication instead of starting a new handshake.
                    context.setUserToken(principal);
                }

                try (CloseableHttpResponse response = httpClient.execute(httpUriRequest, context)) {
                    StatusLine status = new StatusLine(response);

                    logDebugMsg("Got response: " + status);

                    // Headers are copied before the body is written, because the servlet response
                    // commits once body bytes go out and later headers would be ignored.
                    for (Header h : response.getHeaders()) {
                        String n = h.getName();
                        if (!HOP_BY_HOP_HEADERS.contains(n)) {
                            logDebugMsg("Returning header: " + n + ", value: " + h.getValue());
                            httpServletResponse.setHeader(n, h.getValue());
                        }
                    }
                    // Store principal only if status is success
                    if (status.isSuccessful()) {
                        // Only 2xx responses update the shared principal. A failed response keeps
                        // the previous one, and a success that carries no user token sets it back
                        // to null.
                        this.principal = context.getUserToken(Principal.class);
                    }
                    httpServletResponse.setStatus(status.getStatusCode());
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        // Streams the backend body straight to the servlet output; with no entity,
                        // as for a 204, only status and headers are sent.
                        entity.writeTo(httpServletResponse.getOutputStream());
                    }
                }
            } catch (IOException | RuntimeException e) {
                LOG.error("[" + getName() + "]: Execution error", e);
                throw new MalformedRequestException("Unable to execute request", e);
            }
        } else {
            LOG.error("[" + getName() + "]: 'username' or 'password' is not provided");
            throw new MalformedRequestException("'username' or 'password' is not provided");
        }
    }

    /**
     * Debug messages are logged at INFO so they show without changing logger levels; they are
     * dropped entirely when 'debug' is false.
     */
    public void logDebugMsg(String message) {
        if (debugMode) {
            LOG.info("[" + getName() + "]: " + message);
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public NtlmAuth getAuth() {
        return auth;
    }

    /**
     * Credentials parsed from the 'auth' string in the form user:password@domain/workstation,
     * where domain and workstation are optional.
     */
    public static class NtlmAuth {

        private String username;
        private String password;
        private String domain;
        private String workstation;

        /**
         * 'user:pw@DOM/WS' splits into 'user:pw' and 'DOM/WS', filling all four fields, while
         * 'user:pw' alone fills only username and password. Any other number of '@' parts, or a
         * credential part without exactly one colon, leaves the fields null. Domain and
         * workstation are set only when a username was parsed, and non-empty username and password
         * arguments then override the parsed ones.
         */
        public static NtlmAuth build(String authHeader, String username, String password) {
            NtlmAuth auth = new NtlmAuth();
            String[] authSplit = authHeader.split("@");
            if (authSplit.length == 2) {
                buildCredentials(auth, authSplit[0]);
                if (auth.username != null) {
                    String[] domainSplit = authSplit[1].split("/");
                    if (domainSplit.length == 2) {
                        auth.domain = domainSplit[0];
                        auth.workstation = domainSplit[1];
                    } else if (domainSplit.length == 1) {
                        auth.domain = domainSplit[0];
                    }
                }
            } else if (authSplit.length == 1) {
                buildCredentials(auth, authSplit[0]);
            }
            if (StringUtils.hasLength(username)) {
                auth.username = username;
            }
            if (StringUtils.hasLength(password)) {
                auth.password = password;
            }
            return auth;
        }

        /**
         * Needs exactly one colon with text on both sides: 'user:pw' sets both fields, while
         * 'user', 'user:' or 'user:p:w' sets neither.
         */
        private static void buildCredentials(NtlmAuth auth, String input) {
            String[] credSplit = input.split(":");
            if (credSplit.length == 2) {
                auth.username = credSplit[0];
                auth.password = credSplit[1];
            }
        }

        /**
         * Shows '****' in place of a set password so the value can be logged; unset fields print
         * as 'null'.
         */
        @Override
        public String toString() {
            return username + ":" + (password != null ? "****" : null) + "@" + domain + "/" + workstation;
        }

    }

    /**
     * Called by Spring when the bean is disposed; closing the client also closes its connection
     * pool.
     */
    @Override
    public void destroy() throws Exception {
        httpClient.close();
    }
}
