/*
 * Carries a request id, a legacy context string, a profile and an optional parsed diagnostic
 * token, and applies them to the SLF4J MDC only while a callable runs. init or capture returns a
 * builder, build fixes the values, and call or run does the work. capture reads the current
 * thread's MDC, including the encoded token, so a context can be taken on one thread and replayed
 * on another. After each call the MDC is set back to its earlier copy, so entries added inside are
 * removed.
 */
package com.zenrelor.agent;

import com.zenrelor.agent.jwt.JwsAccessor;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.slf4j.MDC;

public final class DiagnosticContext {

    private static final String REQUEST_ID = "request_id";

    @Deprecated(forRemoval = true, since = "21.2")
    private static final String CONTEXT = "context";

    public static final String PROFILE = "profile";
    public static final String DIAGNOSTIC_TOKEN = "diagnostic_token";
    public static final String DIAGNOSTIC_KEYS = "diagnostic_keys";

    @FunctionalInterface
    public interface CallableEx<T, E extends Exception> {
        T call() throws E;
    }

    private final String requestId;

    @Deprecated(forRemoval = true, since = "23")
    private final String context;

    private final String profile;
    private final JwsAccessor diagnostics;

    private DiagnosticContext(
            @Nullable String requestId,
            @Nullable String context,
            @Nullable String profile,
            @Nullable JwsAccessor diagnostics) {
        this.requestId = requestId;
        this.context = context;
        this.profile = profile;
        this.diagnostics = diagnostics;
    }

    public static final class DiagnosticContextBuilder {

        private final String requestId;
        private final String context;
        private final String profile;

        private JwsAccessor diagnostics;

        private DiagnosticContextBuilder(String requestId,
                                         String context,
                                         String profile) {
            this.requestId = requestId;
            this.context = context;
            this.profile = profile;
        }

        /**
         * A token that fails to parse is ignored and leaves any earlier diagnostics in place; a
         * null token is skipped.
         */
        public DiagnosticContextBuilder setDiagnosticJws(String jws) {
            try {
                if (jws != null) {
                    this.diagnostics = JwsAccessor.parse(jws);
                }
            } catch (Exception e) {
                // Best effort
            }
            return this;
        }

        public DiagnosticContext build() {
            return new DiagnosticContext(requestId, context, profile, diagnostics);
        }

        public <T, E extends Exception> T call(CallableEx<T, E> callable) throws E {
            return build().call(callable);
        }

        public void run(Runnable runnable) {
            build().run(runnable);
        }
    }

    public static DiagnosticContextBuilder init(String requestId) {
        return new DiagnosticContextBuilder(requestId, null, null);
    }

    public static DiagnosticContextBuilder init(String requestId, String context) {
        return new DiagnosticContextBuilder(requestId, context, null);
    }

    /**
     * The token is parsed again from the MDC's diagnostic_token entry, so an entry that cannot be
     * parsed gives a context without diagnostics.
     */
    public static DiagnosticContext capture() {
        return new DiagnosticContextBuilder(
                MDC.get(REQUEST_ID), MDC.get(CONTEXT), MDC.get(PROFILE))
                .setDiagnosticJws(MDC.get(DIAGNOSTIC_TOKEN))
                .build();
    }

    public <T, E extends Exception> T call(CallableEx<T, E> callable) throws E {
        // The snapshot is taken before any put, so the finally block restores the outer state even
        // when the callable throws.
        Map<String, String> outerContext = MDC.getCopyOfContextMap();
        try {
            if (requestId != null) {
                MDC.put(REQUEST_ID, requestId);
            }
            if (context != null) {
                MDC.put(CONTEXT, context);
            }
            if (profile != null) {
                MDC.put(PROFILE, profile);
            }
            // Every body claim whose toString is not blank becomes its own MDC entry, and the
            // claim names go, sorted by the TreeSet, into diagnostic_keys. For example, a body
            // with tenant "t1", user "" and id 7 puts tenant=t1 and id=7, and sets diagnostic_keys
            // to "id,tenant".
            if (diagnostics != null) {
                Set<String> keys = new TreeSet<>();
                diagnostics.getBody().forEach((k, v) -> {
                    if (v != null) {
                        String s = v.toString();
                        if (!s.isBlank()) {
                            MDC.put(k, s);
                            keys.add(k);
                        }
                    }
                });
                // The encoded token is stored so that capture can rebuild this context from the
                // MDC.
                MDC.put(DIAGNOSTIC_TOKEN, diagnostics.getEncoded());
                MDC.put(DIAGNOSTIC_KEYS, String.join(",", keys));
            }
            return callable.call();
        } finally {
            MDC.setContextMap(outerContext);
        }
    }

    public void run(Runnable runnable) {
        // Runnable throws no checked exceptions, so E is inferred as unchecked and run needs no
        // throws clause.
        call(() -> { runnable.run(); return null; });
    }

    public boolean ownsProperty(String name) {
        // True for any claim present in the token body, including null or blank claims that call
        // did not put into the MDC.
        return diagnostics != null && diagnostics.getBody().containsKey(name);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("DiagnosticContext{")
                .append("requestId='").append(requestId).append('\'')
                .append(", context='").append(context).append('\'')
                .append(", profile='").append(profile).append('\'');
        // Body claims are appended after the fixed fields, except a claim named diagnostic_token.
        if (diagnostics != null) {
            diagnostics.getBody().forEach((k, v) -> {
                if (DIAGNOSTIC_TOKEN.equals(k)) {
                    return;
                }
                builder.append(", ").append(k).append("='").append(v).append('\'');
            });
        }
        return builder.append('}').toString();
    }
}
