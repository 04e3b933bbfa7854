/*
 * Builds multi-line diagnostic text for a failed HTTPS request. toString joins three sections,
 * HTTP context, client certificates and server certificate chain, and each has a header line and a
 * dashed footer. A certificate is printed as its validity range, subject and issuer when it is
 * X.509, or by its own toString otherwise.
 */
package com.zenrelor.agent.net;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.hc.client5.http.auth.AuthExchange;
import org.apache.hc.client5.http.classic.ExecChain;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpRequest;

record RequestDescription(ExecChain.Scope httpRequestScope,
                          Certificate[] clientCertificates,
                          List<? extends Certificate> serverCertificatesChain) {

    private static final String FOOTER = "------------------------\n";

    @Override
    public String toString() {
        return contextStr() + clientCertificateStr() + serverCertificateStr();
    }

    private String serverCertificateStr() {
        final String content;
        // A null list, or one holding only nulls, counts as empty and is printed as it is, for
        // example "empty chain: null".
        if (hasElements(serverCertificatesChain)) {
            // The joining prefix puts a "-- >>" separator before the first certificate too, so
            // every certificate gets one.
            content = serverCertificatesChain.stream()
                    .map(RequestDescription::certificateStr)
                    .collect(Collectors.joining("-- >>\n", "-- >>\n", ""));
        } else {
            content = "empty chain: " + serverCertificatesChain + "\n";
        }
        return "-- SERVER CERTIFICATES --\n" + content + FOOTER;
    }

    private String clientCertificateStr() {
        final String content;
        // Expects a non-null array; an empty one prints "empty chain".
        if (clientCertificates.length > 0) {
            content = Stream.of(clientCertificates)
                    .map(RequestDescription::certificateStr)
                    .collect(Collectors.joining("-- >>\n", "-- >>\n", ""));
        } else {
            content = "empty chain\n";
        }
        return "-- CLIENT CERTIFICATES --\n" + content + FOOTER;
    }

    private static boolean hasElements(List<?> list) {
        return list != null && list.stream().anyMatch(Objects::nonNull);
    }

    private static String certificateStr(Certificate certificate) {
        final String content;
        if (certificate instanceof X509Certificate x) {
            content = ("  Validity: %s - %s\n"
                    + "   Subject: %s\n"
                    + "    Issuer: %s\n").formatted(x.getNotBefore().toInstant(),
                            x.getNotAfter().toInstant(),
                            x.getSubjectX500Principal(),
                            x.getIssuerX500Principal());
        } else {
            content = certificate + "\n";
        }
        return content;
    }

    private String contextStr() {
        final String content;
        // The scope is null when execution never reached the interceptor that records it, for
        // example when building the client failed; the section then reads null.
        if (httpRequestScope != null) {
            final var route = httpRequestScope.route;
            final var context = httpRequestScope.clientContext;
            final var request = httpRequestScope.originalRequest;
            content = ("   Request: %s\n"
                    + "    Config: %s\n"
                    + "     Route: %s\n"
                    + " AuthState: %s\n").formatted(
                    asString(request),
                    context.getRequestConfig(),
                    route,
                    asString(context.getAuthExchanges())
            );
        } else {
            content = "null\n";
        }
        return "-- HTTP CONTEXT --\n" + content + FOOTER;
    }

    /**
     * Entries are rendered as "uri -> exchange" and sorted as strings, so the output order does
     * not depend on map iteration order.
     */
    private static String asString(Map<HttpHost, AuthExchange> e) {
        return e.entrySet().stream()
                .map(entry -> entry.getKey().toURI() + " -> " + entry.getValue())
                .sorted()
                .collect(Collectors.joining("; "));
    }

    private static String asString(HttpRequest r) {
        // Produces the method, request URI and protocol version, separated by single spaces.
        return r.getMethod() + " " + r.getRequestUri() + " " + r.getVersion();
    }

}
