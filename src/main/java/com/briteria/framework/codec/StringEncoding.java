/*
 * Encodes a string in a charset named at run time; an unknown name throws
 * UnsupportedEncodingException.
 */
package com.briteria.framework.codec;

import java.io.UnsupportedEncodingException;

public class StringEncoding {

    public static byte[] getBytes(String s, String charsetName) throws UnsupportedEncodingException {
        return s.getBytes(charsetName);
    }
}
