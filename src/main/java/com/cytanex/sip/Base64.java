package com.cytanex.sip;

import java.io.UnsupportedEncodingException;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding) on one line. It is the wire form of the push
 * commands and of the MOVEIP Request-URI.
 */
public class Base64 {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * With breakLines, a line end is put after every 76 output characters.
     */
    public static String encodeBytes(byte[] source, boolean breakLines) {
        StringBuilder out = new StringBuilder((source.length + 2) / 3 * 4);
        int lineLength = 0;
        for (int i = 0; i < source.length; i += 3) {
            int b0 = source[i] & 0xff;
            int b1 = i + 1 < source.length ? source[i + 1] & 0xff : 0;
            int b2 = i + 2 < source.length ? source[i + 2] & 0xff : 0;
            out.append(ALPHABET[b0 >> 2]);
            out.append(ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)]);
            out.append(i + 1 < source.length ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
            out.append(i + 2 < source.length ? ALPHABET[b2 & 0x3f] : '=');
            lineLength += 4;
            if (breakLines && lineLength >= 76 && i + 3 < source.length) {
                out.append('\n');
                lineLength = 0;
            }
        }
        return out.toString();
    }

    public static String encodeString(String s) {
        try {
            return encodeBytes(s.getBytes("UTF-8"), false);
        } catch (UnsupportedEncodingException e) {
            return encodeBytes(s.getBytes(), false);
        }
    }
}
