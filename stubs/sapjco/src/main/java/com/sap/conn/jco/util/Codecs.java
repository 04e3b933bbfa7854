// Stand-in for SAP JCo, which no registry serves: hex and Base64 codecs, handing on to the JDK's.
package com.sap.conn.jco.util;

import java.util.HexFormat;

public final class Codecs {

    private Codecs() {
    }

    public static final class Hex {
        private Hex() {
        }

        public static String encode(byte[] bytes) {
            return HexFormat.of().withUpperCase().formatHex(bytes);
        }

        public static byte[] decode(String hex) {
            return HexFormat.of().parseHex(hex);
        }
    }

    public static final class Base64 {
        private Base64() {
        }

        public static String encode(byte[] bytes) {
            return java.util.Base64.getEncoder().encodeToString(bytes);
        }

        public static byte[] decode(String text) {
            return java.util.Base64.getDecoder().decode(text);
        }
    }
}
