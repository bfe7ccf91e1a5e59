/*
 * Encodes bytes as lowercase hex, two characters per byte.
 */
package com.briteria.framework.util;

public class HexUtils {

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
