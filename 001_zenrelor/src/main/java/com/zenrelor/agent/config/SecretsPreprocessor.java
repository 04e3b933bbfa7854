/*
 * Walks a nested configuration tree of maps and lists and replaces each map node that holds a
 * secret key with whatever a SecretsProviderHolder returns. The recursion descends through map
 * values and through map elements of lists. As it goes it builds a context path naming each node's
 * location for error messages. maybeProvideSecret works out the provider choice, cache TTL and
 * extra parameters before asking the holder. Replacements happen in place, through
 * Map.Entry.setValue or ListIterator.set, so the input tree is mutated.
 */
package com.zenrelor.agent.config;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

public final class SecretsPreprocessor implements ConfigurationPreprocessor {

    private static final String SECRET_ID_KEY = "secret";
    private static final String CACHE_KEY = "cache";
    private static final String PROVIDER_KEY = "provider";

    private static final String ZENRELOR_PROVIDER = "zenrelor";

    public static final int INFINITE_SECRETS_TTL_SECONDS = Integer.MAX_VALUE;

    private final SecretsProviderHolder secretsProviderHolder;

    public SecretsPreprocessor(SecretsProviderHolder secretsProviderHolder) {
        this.secretsProviderHolder = secretsProviderHolder;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void preprocess(Map<String, Object> properties, String ... context) {
        // Only values are replaced during iteration, never keys, so calling setValue while walking
        // the entry set is allowed.
        for (var entry : properties.entrySet()) {
            if (entry.getValue() instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) entry.getValue();

                String[] childContext = refinedContext(context, entry.getKey(), -1);
                // A map that is a secret reference is replaced and not searched further; any other
                // map is searched recursively.
                if(!maybeProvideSecret(map, entry::setValue, childContext)) {
                    // process nested secret references
                    preprocess(map, childContext);
                }
            } else if (entry.getValue() instanceof List) {
                // List elements that are not maps, including nested lists, are left untouched.
                List<Object> list = (List<Object>) entry.getValue();
                ListIterator<Object> iter = list.listIterator();
                while (iter.hasNext()) {
                    Object value = iter.next();
                    if (value instanceof Map) {
                        Map<String, Object> map = (Map<String, Object>) value;

                        // previousIndex is the index of the element just returned, so the third
                        // element of servers yields a context ending in servers, 2.
                        String[] childContext = refinedContext(context, entry.getKey(), iter.previousIndex());
                        // process nested secret references
                        if(!maybeProvideSecret(map, iter::set, childContext)) {
                            preprocess(map, childContext);
                        }
                    }
                }
            }
        }
    }

    private boolean maybeProvideSecret(Map<String, Object> node, Consumer<Object> setValue, String[] context) {
        if (!node.containsKey(SECRET_ID_KEY)) {
            return false;
        }

        // A non-string id is turned into a string, for example 42 becomes "42"; a secret key that
        // is present but null is an error.
        String secretId = Objects.toString(node.get(SECRET_ID_KEY), null);
        if (secretId == null) {
            throw new ConfigParserException(String.format("[%s] value cannot be null", SECRET_ID_KEY), context);
        }

        // Only the exact, case-sensitive value "zenrelor" selects the Zenrelor provider.
        boolean fromZenrelor = ZENRELOR_PROVIDER.equals(Objects.toString(node.get(PROVIDER_KEY), null));
        int ttl = parseSecretTtl(node);
        Map<String, Object> parameters = extractSecretParameters(node);
        // The holder may return the secret itself or a supplier of it, and whichever it returns is
        // stored unchanged.
        Object secretValue = secretsProviderHolder.getSecretValueOrSupplier(fromZenrelor, ttl, secretId, parameters, context);
        setValue.accept(secretValue);

        return true;
    }

    private Map<String, Object> extractSecretParameters(Map<String, Object> node) {
        // The node is copied so that removing the control keys leaves it intact; for example,
        // {secret: db, cache: 60, region: eu} yields the parameters {region: eu}.
        var params = new HashMap<>(node);
        params.remove(SECRET_ID_KEY);
        params.remove(CACHE_KEY);
        params.remove(PROVIDER_KEY);
        return params;
    }

    private int parseSecretTtl(Map<String, Object> node) {
        Object cache = node.get(CACHE_KEY);
        if (Boolean.FALSE.equals(cache)) {
            return 0;
        }

        if (Boolean.TRUE.equals(cache)) {
            return INFINITE_SECRETS_TTL_SECONDS;
        }

        // A non-negative number is truncated to an int, so 2.9 gives 2; negative numbers, strings
        // or a missing cache key fall back to the holder's default TTL.
        if (cache instanceof Number ttl && ttl.intValue() >= 0) {
            return ttl.intValue();
        }

        return secretsProviderHolder.getDefaultTtl();
    }

    /**
     * Appends the key, and also the index when it is non-negative; for example, context [a] with
     * key b and index 3 gives [a, b, 3], and with index -1 gives [a, b].
     */
    private static String[] refinedContext(String[] context, String key, int index) {
        int newLength = context.length + 1;
        if (index >= 0) {
            ++newLength;
        }
        String [] newContext = new String[newLength];
        System.arraycopy(context, 0, newContext, 0, context.length);
        newContext[context.length] = key;
        if (index >= 0) {
            newContext[context.length + 1] = String.valueOf(index);
        }
        return newContext;
    }

}
