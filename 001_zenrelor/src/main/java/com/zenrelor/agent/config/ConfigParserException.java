/*
 * An unchecked exception whose message can be suffixed with a bracketed context path, built by
 * getMessageWithContext.
 */
package com.zenrelor.agent.config;

import java.util.Arrays;

public class ConfigParserException extends RuntimeException {

    public ConfigParserException(String message, Throwable cause, String... context) {
        super(getMessageWithContext(message, context), cause);
    }

    public ConfigParserException(String message, String... context) {
        super(getMessageWithContext(message, context));
    }

    /**
     * With an empty context the message is returned unchanged. Otherwise the exact length is
     * presized: "bad value" with ["a","b"] gives 9+4+2+2*2+1*4 = 23, matching the 23 characters of
     * "bad value in [a] -> [b]".
     */
    public static String getMessageWithContext(String message, String... context) {
        if (context.length == 0) {
            return message;
        }
        final String in = " in ";
        final String delimiter = " -> ";
        final String prefix = "[";
        final String suffix = "]";
        int length = message.length()
                + in.length()
                + Arrays.stream(context).mapToInt(String::length).sum()
                + context.length * (prefix.length() + suffix.length())
                + (context.length - 1) * delimiter.length();
        StringBuilder builder = new StringBuilder(length)
                .append(message)
                .append(in);
        for (int i = 0; i < context.length; i++) {
            builder.append(prefix)
                    .append(context[i])
                    .append(suffix);
            // The delimiter goes only between elements, never after the last one.
            if (i < context.length - 1) {
                builder.append(delimiter);
            }
        }
        return builder.toString();
    }

}
