/*
 * Fetches an OAuth access token using the client-credentials grant from a configured token
 * endpoint. The constructor reads the endpoint, credentials, optional scope, body size limit and
 * timeout from Configuration. getAccessToken posts a form body with Basic credentials, then passes
 * the streamed response to extractResponse. extractResponse enforces the size limit and maps the
 * JSON into TokenDetails, or into ErrorResponseDetails for the error message on a non-200 status.
 * Every failure surfaces as a RuntimeException.
 */
package com.zenrelor.agent.oauth;

import static java.net.URLEncoder.encode;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.zenrelor.agent.config.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OauthTokenRefreshInOpa {
    static final int MAX_EXPECTED_ENTITY_SIZE_BYTES = 64 * 1024;
    static final int DEFAULT_TIMEOUT_MS = 10_000;

    private static final Logger LOG = LoggerFactory.getLogger(OauthTokenRefreshInOpa.class);

    private final String tokenEndpoint;
    /**
     * Upper bound on bytes read from any response body; it defaults to 64 KiB when not configured.
     */
    private final int maxResponseSize;
    private final String clientId;
    private final String clientSecret;
    private final String scope;
    /**
     * Used both as the connect timeout and as the whole-request timeout.
     */
    private final int httpTimeoutMs;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public OauthTokenRefreshInOpa(Configuration config) {
        this.tokenEndpoint = config.getStringRequired("tokenEndpoint", "No OAuth tokenEndpoint provided");
        this.maxResponseSize = config.getIntegerOrDefault("maxResponseBodySizeBytes", MAX_EXPECTED_ENTITY_SIZE_BYTES);
        this.clientId = config.getStringRequired("clientId", "No OAuth clientId provided");
        this.clientSecret = config.getStringRequired("clientSecret", "No OAuth clientSecret provided");
        this.scope = config.getString("scope");
        this.httpTimeoutMs = config.getIntegerOrDefault("httpTimeoutMs", DEFAULT_TIMEOUT_MS);
    }

    public TokenDetails getAccessToken() {
        // A fresh single-thread executor and client are created per call and closed by the
        // try-with-resources below, so nothing outlives one token request.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        HttpClient.Builder clientBuilder = HttpClient.newBuilder()
                .executor(executor)
                .connectTimeout(Duration.ofMillis(httpTimeoutMs));

        try (executor; HttpClient httpClient = clientBuilder.build()) {
            String body = "grant_type=client_credentials";
            // Without a scope the parameter is left out entirely; a scope such as "read write" is
            // form-encoded to "read+write".
            if (scope != null) {
                body += "&scope=" + encode(scope, UTF_8);
            }
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(tokenEndpoint))
                    .timeout(Duration.ofMillis(httpTimeoutMs))
                    .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    .header("Authorization", makeCredentials(clientId, clientSecret))
                    .POST(HttpRequest.BodyPublishers.ofString(body, UTF_8))
                    .build();

            LOG.debug("Sent HTTP request {} {}", request.method(), tokenEndpoint);
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            LOG.debug("Got HTTP response {}", response.statusCode());
            // Any status other than 200 is an error, even other 2xx codes; the body is still
            // parsed for OAuth error fields to build the message.
            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                ErrorResponseDetails details = extractResponse(response, ErrorResponseDetails.class);
                throw new RuntimeException(String.format("OAuth request finished with error, status code %d, %s", response.statusCode(), getErrorDetailsString(details)));
            }

            TokenDetails result = extractResponse(response, TokenDetails.class);
            validateTokenResponse(result);
            return result;

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null result means the body was empty; a null or empty access token or token type also
     * rejects the response.
     */
    private void validateTokenResponse(TokenDetails tokenDetails) {
        if (tokenDetails == null ||
                StringUtils.isEmpty(tokenDetails.accessToken()) ||
                StringUtils.isEmpty(tokenDetails.tokenType())) {
            throw new RuntimeException("The response does not contain required information");
        }
    }

    /**
     * Joins whichever of error, description and URI are present with commas, e.g. "invalid_client"
     * plus "bad secret" with no URI gives "invalid_client, bad secret".
     */
    private String getErrorDetailsString(ErrorResponseDetails details) {
        String error = "";
        if (details != null) {
            if (details.error() != null) {
                error = details.error();
            }
            if (details.errorDescription() != null) {
                if (!error.isEmpty()) {
                    error += ", ";
                }
                error += details.errorDescription();
            }
            if (details.errorUri() != null) {
                if (!error.isEmpty()) {
                    error += ", ";
                }
                error += "details: " + details.errorUri();
            }
        }
        return error.isEmpty() ? "No error details provided" : error;
    }

    private <T> T extractResponse(@Nonnull HttpResponse<InputStream> response, Class<T> clazz) throws IOException {
        byte[] bytes;
        // read one byte past the limit to detect an oversized body
        try (InputStream body = response.body()) {
            bytes = body.readNBytes(maxResponseSize + 1);
        }
        // With the default 65536 limit, up to 65537 bytes are read; a body of exactly 65536 bytes
        // passes, while reaching 65537 means the body was cut off, so it is rejected.
        if (bytes.length == maxResponseSize + 1) {
            throw new RuntimeException("Unexpected response: the response body is too large");
        }
        // An empty body yields null instead of a parse error; callers treat null as missing
        // details or an invalid token.
        return bytes.length > 0 ? MAPPER.readValue(bytes, clazz) : null;
    }

    private static String makeCredentials(String clientId, String clientSecret) {
        // Both parts are form-encoded before joining, so a colon inside the client id becomes %3A
        // and cannot be mistaken for the separator.
        String encodedClientId = encode(clientId, UTF_8);
        String encodedClientSecret = encode(clientSecret, UTF_8);
        return "Basic " + Base64.getEncoder().encodeToString((encodedClientId + ":" + encodedClientSecret).getBytes(UTF_8));
    }

    /**
     * Maps only the standard OAuth error fields; snake_case names such as error_description bind
     * to the camelCase components, and other fields are ignored.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    private record ErrorResponseDetails(String error, String errorDescription, String errorUri) {
    }
}
