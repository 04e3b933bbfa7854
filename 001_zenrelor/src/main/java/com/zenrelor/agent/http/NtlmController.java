/*
 * Forwards an incoming HTTP request to a target URL resolved against a named NTLM profile, and
 * lets that profile execute it and write the result into the servlet response. The handler looks
 * up the profile, builds the target URL from the X-Zenrelor-Url header, picks a client request
 * class for the incoming method, copies the whole body into an in-memory entity and copies the
 * allowed headers before handing off. An absolute header URL is accepted only when it begins with
 * the profile's base URL and has the same scheme and authority. A relative one is joined onto the
 * base URL.
 */
package com.zenrelor.agent.http;

import com.zenrelor.agent.config.ServiceProfileFactory;
import com.zenrelor.agent.ntlm.NtlmProfile;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpHead;
import org.apache.hc.client5.http.classic.methods.HttpPatch;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every route sits under /ntlm/{profile}, and the profile segment selects which NTLM profile
 * handles the call.
 */
@RestController
@RequestMapping(path = "/ntlm/{profile}", produces = MediaType.APPLICATION_JSON_VALUE)
class NtlmController {

    private static final Logger LOG = LoggerFactory.getLogger(NtlmController.class);
    private static final String HEADER_ZENRELOR_URL = "X-Zenrelor-Url";

    /**
     * Entries are lowercase because lookups use the lowercased header name. Host and
     * Content-Length are left for the outgoing client to derive from the target URL and the
     * entity. The rest are hop-by-hop headers or X-Zenrelor headers that are not forwarded.
     */
    private static final Set<String> HEADER_BLOCK_LIST = Set.of(
            HEADER_ZENRELOR_URL.toLowerCase(),
            "X-Zenrelor-Context".toLowerCase(),
            "X-Zenrelor-Request-Id-Hash".toLowerCase(),
            "X-Zenrelor-Request-Id-Encoded".toLowerCase(),
            "host",
            "te",
            "connection",
            "keep-alive",
            "transfer-encoding",
            "proxy-authorization",
            "proxy-authenticate",
            "trailer",
            "upgrade",
            "content-length"
    );

    /**
     * Profiles are looked up again on every request by the path variable, so nothing is cached in
     * this controller.
     */
    private final ServiceProfileFactory<NtlmProfile> ntlm;

    NtlmController(ServiceProfileFactory<NtlmProfile> ntlm) {
        this.ntlm = ntlm;
    }

    /**
     * HEAD is not among the mapped methods, so the HEAD branch in forMethod is not reached from
     * here. The URL header is required, so Spring rejects a request without it before this body
     * runs.
     */
    @RequestMapping(path = "/request",
            method = {RequestMethod.GET, RequestMethod.DELETE, RequestMethod.PUT, RequestMethod.POST, RequestMethod.PATCH})
    void request(
            @PathVariable("profile") String profile,
            @RequestHeader(HEADER_ZENRELOR_URL) String urlHeader,
            HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
            HttpMethod httpMethod
    ) throws IOException {
        // Assert.notNull throws IllegalArgumentException when the factory is null.
        Assert.notNull(ntlm, "NTLM service not injected");
        NtlmProfile ntlmProfile = ntlm.profile(profile);
        ntlmProfile.logDebugMsg("Using profile: " + profile);
        ntlmProfile.logDebugMsg("Got " + HEADER_ZENRELOR_URL + " header: " + urlHeader);
        // URL validation happens before the body is read, so a mismatched or malformed header
        // fails without consuming the input stream.
        String requestUrl = constructUrl(urlHeader, ntlmProfile.getBaseUrl());
        HttpUriRequestBase request = forMethod(httpMethod, requestUrl);
        ntlmProfile.logDebugMsg("'requestUrl' is set to: " + requestUrl);
        ntlmProfile.logDebugMsg("Request method: " + request.getMethod());
        // The entity is built with a null content type, so Content-Type travels only as a copied
        // header. An empty body still yields a zero-length entity, even for GET and DELETE.
        ByteArrayEntity entity = new ByteArrayEntity(httpServletRequest.getInputStream().readAllBytes(), null);
        request.setEntity(entity);
        // Content-Length is blocked from copying, so the client derives it from this entity.
        propagateHeaders(ntlmProfile, request, httpServletRequest);
        ntlmProfile.executeRequest(request, httpServletResponse);
    }

    /**
     * Each Connection value is lowercased and stored whole, so it matches a header only when the
     * value equals that header's name, for example "Connection: x-trace" skips X-Trace.
     */
    private void propagateHeaders(NtlmProfile ntlmProfile, HttpUriRequest requestMethod, HttpServletRequest httpServletRequest) {
        // Headers named in the incoming Connection header are hop-by-hop and must not be forwarded
        Set<String> connectionHeaderSkipSet = new HashSet<>();
        Enumeration<String> connectionHeaderValues = httpServletRequest.getHeaders("Connection");
        if (connectionHeaderValues != null) {
            while (connectionHeaderValues.hasMoreElements()) {
                connectionHeaderSkipSet.add(connectionHeaderValues.nextElement().toLowerCase());
            }
        }
        // Under the servlet API, getHeaderNames may return null when the container disallows
        // header access, and then nothing is copied.
        Enumeration<String> headerNames = httpServletRequest.getHeaderNames();
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                String name = headerNames.nextElement();
                String nameLower = name.toLowerCase();
                // Lowercasing makes the check case-insensitive, so "Transfer-Encoding" becomes
                // "transfer-encoding" and is skipped.
                if (HEADER_BLOCK_LIST.contains(nameLower) || connectionHeaderSkipSet.contains(nameLower)) {
                    continue;
                }
                // Each value of a multi-valued header is added separately, in order, under the
                // name's original casing.
                Enumeration<String> values = httpServletRequest.getHeaders(name);
                while (values.hasMoreElements()) {
                    String nextValue = values.nextElement();
                    requestMethod.addHeader(name, nextValue);
                    ntlmProfile.logDebugMsg("Passing header '" + name + "' with value '" + nextValue + "'");
                }
            }
        }
    }

    /**
     * Any method not matched below falls back to GET, so an OPTIONS request would be sent as GET.
     */
    private HttpUriRequestBase forMethod(HttpMethod method, String requestUrl) {
        if (HttpMethod.GET.equals(method)) {
            return new HttpGet(requestUrl);
        }
        if (HttpMethod.POST.equals(method)) {
            return new HttpPost(requestUrl);
        }
        if (HttpMethod.PUT.equals(method)) {
            return new HttpPut(requestUrl);
        }
        if (HttpMethod.DELETE.equals(method)) {
            return new HttpDelete(requestUrl);
        }
        if (HttpMethod.HEAD.equals(method)) {
            return new HttpHead(requestUrl);
        }
        if (HttpMethod.PATCH.equals(method)) {
            return new HttpPatch(requestUrl);
        }
        return new HttpGet(requestUrl);
    }

    private String constructUrl(String urlHeader, String envBaseUrl) {
        try {
            URI uri = new URI(urlHeader);
            if (uri.isAbsolute()) {
                if (!urlHeader.startsWith(envBaseUrl) || !sameOrigin(uri, new URI(envBaseUrl))) {
                    LOG.error("Base URL doesn't match " + HEADER_ZENRELOR_URL + " base");
                    throw new IllegalArgumentException("Base URL doesn't match " + HEADER_ZENRELOR_URL + " base");
                }
                return urlHeader;
            }
            boolean slashExists = envBaseUrl.endsWith("/") || urlHeader.startsWith("/");
            if (slashExists) {
                return envBaseUrl + urlHeader;
            }
            return envBaseUrl + "/" + urlHeader;
        } catch (URISyntaxException e) {
            LOG.error("Invalid " + HEADER_ZENRELOR_URL + " header: " + e.getMessage());
            throw new IllegalArgumentException("Invalid " + HEADER_ZENRELOR_URL + " header", e);
        }
    }

    private static boolean sameOrigin(URI uri, URI base) {
        String scheme = uri.getScheme();
        String authority = uri.getRawAuthority();
        String baseScheme = base.getScheme();
        String baseAuthority = base.getRawAuthority();
        if (scheme == null || authority == null || baseScheme == null || baseAuthority == null) {
            return false;
        }
        return scheme.equalsIgnoreCase(baseScheme) && authority.equalsIgnoreCase(baseAuthority);
    }
}
