package com.cytanex.sip;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding) on one line, handed on to the platform's
 * android.util.Base64. It is the wire form of the push commands and of the MOVEIP Request-URI.
 */
public class Base64 {

    /**
     * Every caller asks for one line (breakLines false).
     */
    public static String encodeBytes(byte[] source, boolean breakLines) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static String encodeString(String s) {
        return encodeBytes(s.getBytes(StandardCharsets.UTF_8), false);
    }
}
