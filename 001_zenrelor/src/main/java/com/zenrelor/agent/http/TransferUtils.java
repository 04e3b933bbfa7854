/*
 * Base64 helpers for transferred content, using the standard alphabet and producing no line breaks
 * when encoding.
 */
package com.zenrelor.agent.http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;

public class TransferUtils {
    private static final Base64.Encoder BASE64_ENCODER = Base64.getEncoder();
    private static final Base64.Decoder BASE64_DECODER = Base64.getDecoder();

    public static byte[] decodeBase64(String content) {
        try {
            // Newlines are removed because the basic decoder rejects them, so line-wrapped Base64
            // is still accepted. Any other invalid input becomes a MalformedRequestException.
            return BASE64_DECODER.decode(StringUtils.remove(content, '\n'));
        } catch (IllegalArgumentException e) {
            throw new MalformedRequestException("Cannot decode content: " + e.getMessage());
        }
    }

    public static String encodeToStringBase64(byte[] content) {
        return BASE64_ENCODER.encodeToString(content);
    }

    public static String encodeToStringBase64(String content) {
        return encodeToStringBase64(content.getBytes(StandardCharsets.UTF_8));
    }
}
