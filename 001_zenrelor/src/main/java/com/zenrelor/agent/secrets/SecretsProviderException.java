/*
 * Unchecked error whose message always starts with the provider's name, followed by the secret key
 * and error text when present.
 */
package com.zenrelor.agent.secrets;

public class SecretsProviderException extends RuntimeException {

    public SecretsProviderException(SecretsProvider provider, Throwable cause) {
        super(buildMessage(provider, null, cause.getMessage()), cause);
    }

    public SecretsProviderException(SecretsProvider provider, String key, Throwable cause) {
        super(buildMessage(provider, key, cause.getMessage()), cause);
    }

    public SecretsProviderException(SecretsProvider provider, String message) {
        super(buildMessage(provider, null, message));
    }

    public SecretsProviderException(SecretsProvider provider, String key, String message) {
        super(buildMessage(provider, key, message));
    }

    /**
     * For provider AWS, key db and error timeout this yields "AWS error for 'db': timeout". A null
     * key or error, including a cause with no message, drops that part.
     */
    private static String buildMessage(SecretsProvider provider, String key, String error) {
        var b = new StringBuilder(provider.name())
                .append(" error");
        if (key  != null) {
            b.append(" for '").append(key).append("'");
        }
        if (error != null) {
            b.append(": ").append(error);
        }
        return b.toString();
    }
}
