/*
 * Turns the escape sequences of a JavaScript string literal back into characters in one
 * left-to-right pass, and copies every other character unchanged.
 */
package com.briteria.common.lang;

/**
 * Undoes the escapes of a JavaScript string literal (\", \\, \/, \n, \t, \r, \b, \f, \\uXXXX, \xXX).
 */
public class EscapeUtils {

    public static String unescape(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash that is the last character has nothing after it to escape, so it is kept
            // as is.
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                continue;
            }
            // Advancing i here consumes the escape letter, so the loop's own increment moves past
            // it.
            char n = s.charAt(++i);
            switch (n) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                case 'x':
                    int len = n == 'u' ? 4 : 2;
                    // i sits on the u or x, so the digits are at i+1 through i+len; e.g. "a\x41b"
                    // parses "41" to 'A', jumps i past the digits and gives "aAb". Too few digits
                    // or non-hex digits keep only the letter and drop the backslash.
                    if (i + len < s.length() && isHex(s, i + 1, len)) {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 1 + len), 16));
                        i += len;
                    } else {
                        sb.append(n);
                    }
                    break;
                // Any other escaped character, such as a quote, slash or backslash, stands for
                // itself.
                default: sb.append(n);
            }
        }
        return sb.toString();
    }

    private static boolean isHex(String s, int from, int len) {
        for (int i = from; i < from + len; i++) {
            if (Character.digit(s.charAt(i), 16) < 0)
                return false;
        }
        return true;
    }
}
