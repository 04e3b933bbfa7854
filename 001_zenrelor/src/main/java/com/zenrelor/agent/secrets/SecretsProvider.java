/*
 * Common contract for secret backends: named lookup, optional parameters, and close without
 * checked exceptions.
 */
package com.zenrelor.agent.secrets;

import java.util.Map;

public interface SecretsProvider extends AutoCloseable {
    String name();
    String getSecret(String path);
    String getSecret(String path, Map<String, Object> parameters);
    @Override
    void close();
}
