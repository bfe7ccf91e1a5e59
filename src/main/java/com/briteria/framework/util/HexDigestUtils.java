/*
 * Gives the MD5 digest as 32 lowercase hex characters, by hashing with HashUtils and encoding with
 * HexUtils.
 */
package com.briteria.framework.util;

import com.briteria.framework.crypto.HashUtils;

public class HexDigestUtils {

    /**
     * Hex string of the MD5 digest of data.
     */
    public static String toHexDigest(byte[] data) {
        return HexUtils.toHex(HashUtils.hash(data));
    }
}
