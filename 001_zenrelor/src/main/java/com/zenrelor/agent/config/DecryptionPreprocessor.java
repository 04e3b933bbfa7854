/*
 * Replaces encrypted values in a configuration tree with their plaintext, in place. preprocess
 * walks nested maps and the map elements of lists depth-first. A map holding only the key
 * encrypted with a string value is decrypted with the private key through PasswordCodec and
 * written back through the entry or list iterator. The context grows with map keys and list
 * indexes so that errors point at the failing node.
 */
package com.zenrelor.agent.config;

import com.zenrelor.agent.pki.PasswordCodec;

import java.security.PrivateKey;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.springframework.util.StringUtils;

public class DecryptionPreprocessor implements ConfigurationPreprocessor {

    private static final String ENCRYPTED_VALUE = "encrypted";

    private final PrivateKey decryptionKey;

    public DecryptionPreprocessor(PrivateKey decryptionKey) {
        this.decryptionKey = decryptionKey;
    }

    /**
     * Returns false for anything that is not a map with an encrypted key, leaving it for the
     * caller to recurse into. Malformed encrypted maps and decryption failures throw with the
     * context.
     */
    private boolean possiblyDecryptValue(String rootKey, Object node, Consumer<String> setValue, String... context) {
        if (node instanceof Map<?, ?> m && m.containsKey(ENCRYPTED_VALUE)) {
            //noinspection unchecked
            Map<String, Object> value = (Map<String, Object>) m;
            if (value.size() != 1) {
                throw new ConfigParserException("{" + ENCRYPTED_VALUE + "} value map should contain exactly one key.", context);
            }
            var cipherText = value.get(ENCRYPTED_VALUE);
            if (!(cipherText instanceof String)) {
                throw new ConfigParserException("{" + ENCRYPTED_VALUE + "} value must be a string, got "
                    + (cipherText == null ? null : cipherText.getClass()) + " instead", context);
            }
            try {
                Objects.requireNonNull(setValue).accept(PasswordCodec.decrypt(decryptionKey, (String) cipherText));
                return true;
            } catch (RuntimeException e) {
                throw new ConfigParserException("Unable to decrypt property [" + rootKey + "] " + e.toString(), context);
            }
        }
        return false;
    }

    @Override
    public void preprocess(Map<String, Object> properties, String... context) {
        for (var entry : properties.entrySet()) {
            if (entry.getValue() instanceof Map) {
                var entryMap = (Map<String, Object>) entry.getValue();
                // Decrypted map values are replaced, not descended into; other maps are walked
                // with the key appended to the context.
                if (!possiblyDecryptValue(entry.getKey(), entryMap, entry::setValue, context)) {
                    var newContext = StringUtils.addStringToArray(context, entry.getKey());
                    preprocess(entryMap, newContext);
                }
            } else if (entry.getValue() instanceof List) {
                var entryList = (List<Object>) entry.getValue();
                var iter = entryList.listIterator();
                while (iter.hasNext()) {
                    Object value = iter.next();
                    // previousIndex is the index of the element just returned by next, e.g. 0 for
                    // the first, and iter.set replaces it without changing the list size.
                    if (!possiblyDecryptValue(entry.getKey(), value, iter::set, context)) {
                        if (value instanceof Map) {
                            var newContext = StringUtils.addStringToArray(context, String.valueOf(iter.previousIndex()));
                            preprocess((Map<String, Object>) value, newContext);
                        }
                    }
                }
            }
        }
    }
}
